package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.PeerDescriptor

@Composable
private fun remoteScreenPhaseBar(
    actions: List<TimerAction>,
    fleet: FleetUi,
    stopDriving: () -> Unit,
    container: AppContainerApi,
    base: State<Color>,
    recessed: State<Color>,
) {
    // The bar action is remembered on stopDriving and container, so it is rebuilt only when one of
    // them changes and PhaseActionBar keeps the same callback across other recompositions.
    PhaseActionBar(
        actions,
        base.value,
        recessed.value,
        fleet.pendingAction,
        remember(stopDriving, container) { barAction(stopDriving, container) },
    )
}

@Composable
private fun remoteScreenDeviceStrip(
    fleet: FleetUi,
    line: LineUi,
    showsSides: Boolean,
    competitionMode: Boolean,
    container: AppContainerApi,
    recessed: State<Color>,
    editing: MutableState<PeerDescriptor?>,
) {
    // The colours are read from State here, so a colour change recomposes this strip alone.
    // Choosing a peer to edit stores it in the editing state that the caller holds.
    DeviceStrip(
        fleet = fleet,
        line = line,
        panelColor = recessed.value,
        showsSides = showsSides,
        onEdit = { editing.value = it },
        competitionMode = competitionMode,
        onToggleCompetition = {
            // Flips the mode stored in the settings, not the value this composable was given
            container.applySettings { it.copy(competitionMode = !it.competitionMode) }
        },
    )
}
