package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.localization.Localizer
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_no_wifi_title

/**
 * Lays out the devices form. The connected-devices block appears only for a non-empty fleet, while
 * the join card and help link always show.
 */
@Composable
private fun devicesScreenBody(
    fieldPresses: FieldPresses,
    container: AppContainerApi,
    fleet: FleetUi,
    strings: Localizer,
    openRemote: () -> Unit,
    available: List<DiscoveredReader>,
    platform: PlatformUi,
    connecting: State<Boolean>,
    pendingPairingOffer: MutableState<PairingOffer?>,
    browseFailure: State<String?>,
    isScanning: MutableState<Boolean>,
    scan: MutableIntState,
    scannerDownloading: MutableState<Boolean>,
    scannerUnavailable: MutableState<Boolean>,
    cameraDenied: MutableState<Boolean>,
    showingHelp: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // Modifier order matters here. The press handler comes before padding, so it covers the whole
    // area including the padding. Scrolling comes after imePadding, so the scroll viewport shrinks
    // when the keyboard opens and lower fields can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .releasesFocusOnPress(fieldPresses)
            .padding(padding)
            // Mark the scaffold padding as consumed so imePadding does not add it again.
            .consumeWindowInsets(padding)
            .imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        FormColumn {
            NameSection(container, fieldPresses)
            ShareSection(container)
            // Connected devices section, only when the fleet is not empty.
            if (!fleet.isEmpty) {
                SectionHeader(strings.get(L.app.connected_devices))
                SectionCard {
                    connectedDevicesCard(fleet, container)
                }
                Spacer(Modifier.height(20.dp))
                // The button shows whenever the fleet has members, but it is prominent only when
                // at least one of them is connected.
                OpenRemoteButton(prominent = fleet.hasConnected, openRemote)
            }
            // Join another device.
            SectionHeader(strings.get(L.app.control_other_device))
            SectionCard {
                // The state holders are passed through unchanged, so scan, pairing and permission
                // state is read and written by the card itself.
                otherDevicesCard(
                    available = available,
                    platform = platform,
                    container = container,
                    fieldPresses = fieldPresses,
                    connecting = connecting,
                    pendingPairingOffer = pendingPairingOffer,
                    browseFailure = browseFailure,
                    isScanning = isScanning,
                    strings = strings,
                    scan = scan,
                    scannerDownloading = scannerDownloading,
                    scannerUnavailable = scannerUnavailable,
                    cameraDenied = cameraDenied,
                )
            }
            SectionFooter(strings.get(L.app.control_other_device_note))
            // Link that opens the no-Wi-Fi help.
            TextButton(
                onClick = { showingHelp.value = true },
                modifier = Modifier.padding(top = 12.dp),
            ) {
                // No description, because the text beside the icon already labels the button.
                Icon(AppIcons.Help, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(strings.string(Res.string.ui_no_wifi_title), modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Close button of the invalid-link alert. */
@Composable
private fun closeAlertButton(invalidLink: MutableState<Boolean>, strings: Localizer) {
    // Closing only clears the flag. Whatever shows the alert reacts to that change.
    TextButton(onClick = { invalidLink.value = false }) {
        Text(strings.get(L.action.close))
    }
}
