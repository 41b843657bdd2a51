package evvirel.archerytimer.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.session.AvailableActions
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.localStrings

/**
 * The bare remote display: one phase background, the shared top-controls bar, the
 * [LinkBanner] and the timing area.
 *
 * In competition mode the actions are narrowed with [AvailableActions.forBareDisplays],
 * the line controls show only for alternate series or presets that use line groups, and a
 * two-display alternate line gets a side picker. While a peer is being edited, the
 * [DeviceLineSheet] is shown for it.
 */
@Composable
fun RemoteScreen(
    container: AppContainerApi,
    fleet: FleetUi,
    openDevices: () -> Unit,
    openSettings: () -> Unit,
    stopDriving: () -> Unit,
) {
    val s = localStrings.current
    val settings by container.settings.settingsFlow.collectAsState()
    val line = rememberLineUi(container.line)
    val competition = settings.competitionMode
    var editedPeer by remember { mutableStateOf<PeerDescriptor?>(null) }
    // The remote display must stay lit while it is showing, even when nobody touches it.
    KeepScreenOn()

    val snapshot = fleet.snapshot
    // Comparing with true treats a missing snapshot as not alternate.
    val alternate = snapshot?.isAlternate() == true
    // Competition mode narrows the actions to what a bare display offers.
    val actions = if (competition) AvailableActions.forBareDisplays(fleet.actions) else fleet.actions
    // Line controls only for alternate series or presets that use line groups.
    val showsLineControls = competition && (snapshot?.let {
        // A null snapshot makes the whole expression false, so no line controls show before the
        // first snapshot arrives.
        it.isAlternate() || PresetCatalog.usesLineGroups(it.presetID)
    } == true)
    // Side picking only on a two-display alternate line in competition mode.
    val sideSelectable = competition && alternate && fleet.members.size == 2

    // The phase style is derived from the fleet phase on every recomposition; only the colors are
    // animated.
    val phase = PhaseStyle(fleet.phase)
    // Shared animation values: identical transitions for every colored surface.
    val base by animateColorAsState(phase.base, tween(450, easing = EaseInOut), label = "base")
    val recessed by animateColorAsState(phase.recessed, tween(450, easing = EaseInOut), label = "recessed")

    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxSize()) {
        PhaseBackground(phase)

        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // TopControls receives the animated colors, so its bar fades together with the
            // background.
            TopControls(base, recessed, onOpenDevices = openDevices, onOpenSettings = openSettings, onStopDriving = stopDriving)

            // Remembered per container so LinkBanner gets the same lambda across recompositions
            // and is not recomposed just because a new closure was created.
            val retryPeer: (PeerDescriptor) -> Unit = remember(container) { { container.retryPeer(it) } }
            LinkBanner(fleet, retry = retryPeer, openDevices = openDevices)

            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // This screen never has a secured alternate set or a ready state of its own, so
                // those are passed as false and null.
                remoteContent(
                    constraints = this,
                    fleet = fleet,
                    container = container,
                    showsLineControls = showsLineControls, line = line, ready = null, alternate = alternate,
                    securedAlternateSet = false, actions = actions, contentColor = recessed, onStop = stopDriving,
                    containerColor = base,
                    identitiesKnown = alternate && sideSelectable,
                    configurable = competition,
                    donePeer = editedPeer, onDone = { editedPeer = null },
                )
            }
        }
    }

    // Line sheet for the peer being edited.
    editedPeer?.let { peer ->
        val dismiss = remember { { editedPeer = null } }
        // The sheet is outside the Box, so it is composed only while a peer is set; dismissing
        // clears editedPeer and removes it.
        DeviceLineSheet(container, fleet, line, peer, sideSelectable, dismiss)
    }
}
