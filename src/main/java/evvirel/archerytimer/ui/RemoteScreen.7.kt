package evvirel.archerytimer.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.localization.PhaseNaming
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.LocalStrings

/**
 * Layout is delegated to bleedLayout with the given padding, letting content draw past the
 * parent's insets.
 */
private fun Modifier.bleed(bleed: PaddingValues): Modifier =
    layout { measurable, constraints ->
        bleedLayout(bleed, this, measurable, constraints)
    }

/** The phase line, crossfaded so a change animates rather than snapping. */
@Composable
private fun PhaseText(fleet: FleetUi, isWide: Boolean) {
    val strings = LocalStrings.current
    // With no snapshot yet, nothing is drawn rather than showing a placeholder label.
    val snapshot = fleet.snapshot ?: return
    // The string lookup is remembered per strings instance so the label function gets a stable
    // reference and only changes when the locale table does.
    val raw =
        PhaseNaming.label(
            snapshot.phase,
            snapshot.repetitionLabel,
            PresetCatalog.isHoldDrill(snapshot.presetID),
            remember(strings) { strings::get }
        )
    PhaseLabel(label = raw, isWide = isWide)
}

/** Crossfades between phase labels; an empty [label] draws nothing. */
@Composable
fun PhaseLabel(label: String, isWide: Boolean, portraitSize: TextUnit = 30.sp) {
    // Returning before Crossfade means an empty label has no animation slot, so going from empty
    // to text appears without a fade-in.
    if (label.isEmpty()) return
    Crossfade(
        targetState = label,
        animationSpec = tween(300),
        label = "phase.label"
    ) { shown ->
        PhaseLabelContent(isWide, portraitSize, shown)
    }
}

/** Converts [value] to sp at the current density. */
@Composable
fun dpAsSp(value: Dp): TextUnit = with(LocalDensity.current) { value.toSp() }

// region Read-site helpers
private val State<StoredSettings>.settings: StoredSettings get() = value

private val MutableState<PeerDescriptor?>.editing: PeerDescriptor?
    get() = value
private fun MutableState<PeerDescriptor?>.writeEditing(v: PeerDescriptor?) { value = v }
private val State<Color>.base: Color get() = value
private val State<Color>.recessed: Color get() = value

private fun performRemote(
    stopDriving: () -> Unit,
    container: AppContainerApi,
    action: TimerAction
) {
    // Close is handled locally by stopping remote driving instead of being forwarded to the fleet,
    // so other members keep running.
    if (action == TimerAction.close) stopDriving()
    else container.fleet.perform(action)
}

private val IntState.tick: Int get() = intValue
private fun MutableIntState.write(v: Int) { intValue = v }

private fun retry(container: AppContainerApi, peer: PeerDescriptor) {
    container.retry(peer)
}

/** Alternate lines pick a starter among all fleet members; otherwise a group is chosen. */
private fun pickLine(isAlternate: Boolean, container: AppContainerApi, fleet: FleetUi, option: LineLabel) {
    // The starter list is rebuilt from the current fleet members on each pick, so the remembered
    // lambda is keyed on fleet to avoid using a stale member list.
    if (isAlternate) container.line.chooseStarter(option, fleet.members.map { it.peer.id })
    else container.line.chooseGroup(option)
}

/** Line selector, shown only when line controls apply. */
@Composable
private fun lineControls(
    showsLineControls: Boolean,
    line: LineUi,
    isAlternate: Boolean,
    container: AppContainerApi,
    fleet: FleetUi,
    recessed: State<Color>
) {
    // When line controls do not apply, no selector is composed at all and its remembered lambda is
    // dropped.
    if (showsLineControls) {
        LineSelector(
            line,
            isAlternate,
            recessed.recessed,
            remember(isAlternate, container, fleet) {
                { option: LineLabel -> pickLine(isAlternate, container, fleet, option) }
            }
        )
    }
}
