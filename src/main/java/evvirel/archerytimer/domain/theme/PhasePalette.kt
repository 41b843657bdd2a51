package evvirel.archerytimer.domain.theme

import evvirel.archerytimer.domain.presets.TimerPhase

/** A colour with channels 0..1. */
data class PhaseColor(val red: Double, val green: Double, val blue: Double) {
    /** This colour moved [fraction] (0..1) of the way toward [other]. */
    fun mixed(other: PhaseColor, fraction: Double): PhaseColor {
        // Clamped, so a fraction outside 0..1 never overshoots either colour.
        val f = fraction.coerceIn(0.0, 1.0)
        return PhaseColor(red + (other.red - red) * f, green + (other.green - green) * f, blue + (other.blue - blue) * f)
    }

    companion object {
        val black = PhaseColor(0.0, 0.0, 0.0)
        val white = PhaseColor(1.0, 1.0, 1.0)
    }
}

/** The colour of each phase: red to walk up or rest, green to shoot, orange for the last seconds. */
object PhasePalette {
    val red = PhaseColor(0.84, 0.19, 0.17)
    val green = PhaseColor(0.16, 0.64, 0.31)
    val orange = PhaseColor(0.95, 0.58, 0.10)
    /**
     * Used only while waiting.
     */
    private val blue = PhaseColor(0.27, 0.55, 0.79)

    fun color(phase: TimerPhase): PhaseColor = when (phase) {
        TimerPhase.waiting -> blue
        // end shares red with prep and rest.
        TimerPhase.prep, TimerPhase.rest, TimerPhase.end -> red
        TimerPhase.shoot -> green
        TimerPhase.warning -> orange
    }

    /** The background mesh: corner (dark), edge, centre (light). */
    fun meshStops(phase: TimerPhase): List<PhaseColor> {
        val c = color(phase)
        // The corner is moved 35 % toward black and the centre 18 % toward white.
        return listOf(c.mixed(PhaseColor.black, 0.35), c, c.mixed(PhaseColor.white, 0.18))
    }
}
