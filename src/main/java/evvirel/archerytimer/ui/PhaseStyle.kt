package evvirel.archerytimer.ui

import androidx.compose.ui.graphics.Color
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.theme.PhaseColor
import evvirel.archerytimer.domain.theme.PhasePalette

/**
 * Colour derivation for one phase (or a candidate colour). The timer's
 * accent, its recessed companion, and the three-stop mesh all follow the
 * phase — or an override colour.
 */
class PhaseStyle(val phase: TimerPhase, color: PhaseColor? = null) {
    /**
     * An override colour replaces the palette colour for the accent and the recessed track alike.
     */
    private val resolved = color ?: PhasePalette.color(phase)

    /** The ring / button colour. */
    val base = resolved.compose()

    /** The same family pulled toward dark — the ring's track. */
    val recessed = resolved.mixed(PhaseColor.black, 0.35).compose()

    /** Mesh colours: corner (dark), edge, and centre. An override collapses
     *  the whole sky to its family; the default uses the palette's stops. */
    val meshStops: List<Color> =
        if (color == null) {
            // Without an override the mesh uses the palette's own stops for this phase, which must
            // hold at least three colours.
            PhasePalette.meshStops(phase).map { it.compose() }
        } else {
            // Order is corner, edge, centre: a little darker, the colour itself, a little lighter.
            listOf(
                color.mixed(PhaseColor.black, 0.12),
                color,
                color.mixed(PhaseColor.white, 0.10),
            ).map { it.compose() }
        }
}
