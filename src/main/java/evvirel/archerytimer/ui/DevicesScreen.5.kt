package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.Localizer
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_scanner_downloading
import kotlin.uuid.Uuid

// Device section rows: found peers, the search row, the QR scanner row and the paste-link row.
@Composable
private fun ColumnScope.DeviceRows(
    available: List<PeerDescriptor>,
    platform: PlatformUi,
    container: AppContainerApi,
    fieldPresses: FieldPresses,
    connecting: State<Set<Uuid>>,
    pending: MutableState<Set<Uuid>>,
    browseFailure: State<SyncError?>,
    isScanning: MutableState<Boolean>,
    strings: Localizer,
    scan: MutableIntState,
    scannerDownloading: MutableState<Boolean>,
    scannerUnavailable: MutableState<Boolean>,
    cameraDenied: MutableState<Boolean>,
) {
    for (peer in available) {
        val isConnecting = peer.id in connecting.value
        // Keyed on the peer so each row's click connects its own peer, not one from an earlier
        // composition.
        val connect = remember(container, peer) { { connectPeer(peer, container, pending) } }
        AvailableRow(peer, isConnecting, connect)
        RowDivider(inset = iconRowInset)
    }
    val failure = browseFailure.value
    // A browse failure takes the place of the empty-list note, which is also held back while a
    // search runs so "none found" never shows mid-search.
    if (failure != null) {
        SyncFailureNote(failure)
        RowDivider()
    } else if (available.isEmpty() && !isScanning.value) {
        FormRow(
            icon = { Icon(Icons.Default.Info, contentDescription = null) },
            title = { emptyListNote(strings) },
        )
        RowDivider(inset = iconRowInset)
    }
    // Bumping the counter starts a new search
    val onScan = remember { { scan.intValue += 1 } }
    FormRow(
        icon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailing = { searchSpinner(isScanning) },
        onClick = onScan,
        enabled = !isScanning.value,
    ) { searchTitle(strings, isScanning) }

    // The scanner row appears only when the platform supplies a code scanner.
    platform.codeScanner?.let { scanner ->
        RowDivider(inset = iconRowInset)
        val scanAction = remember(scanner, container) {
            {
                scanner.scan { event ->
                    scannerDownloading.value = event == ScanEvent.Downloading
                    when (event) {
                        is ScanEvent.Scanned -> container.openLink(event.text)
                        ScanEvent.Unavailable -> scannerUnavailable.value = true
                        ScanEvent.CameraDenied -> cameraDenied.value = true
                        // These need nothing more, because the download flag was already set
                        // above.
                        ScanEvent.Downloading, ScanEvent.Cancelled -> Unit
                    }
                }
            }
        }
        FormRow(
            icon = { Icon(Icons.Default.QrCodeScanner, contentDescription = null) },
            trailing = { scannerSpinner(scannerDownloading) },
            onClick = scanAction,
            enabled = !scannerDownloading.value,
        ) { scannerTitle(strings, scannerDownloading) }
    }

    // The paste row appears only on platforms that take pasted links.
    if (platform.pastesLinks) {
        RowDivider(inset = iconRowInset)
        val open = remember(container) { { link: String -> container.openLink(link) } }
        PasteLinkRow(open, fieldPresses)
    }
}

@Composable
private fun ColumnScope.emptyListNote(strings: Localizer) {
    RowTitle(strings.get("APP.no_timers_found"), color = SecondaryText)
}

@Composable
private fun RowScope.searchSpinner(isScanning: MutableState<Boolean>) {
    if (isScanning.value) Spinner()
}

@Composable
private fun ColumnScope.searchTitle(strings: Localizer, isScanning: MutableState<Boolean>) {
    RowTitle(
        text = if (isScanning.value) strings.get("APP.searching")
        else strings.get("APP.search_devices"),
        color = if (isScanning.value) SecondaryText else Accent,
    )
}

@Composable
private fun RowScope.scannerSpinner(scannerDownloading: MutableState<Boolean>) {
    if (scannerDownloading.value) Spinner()
}

@Composable
private fun ColumnScope.scannerTitle(strings: Localizer, scannerDownloading: MutableState<Boolean>) {
    if (scannerDownloading.value) {
        RowTitle(
            text = strings.string(Res.string.ui_scanner_downloading),
            color = SecondaryText,
        )
    } else {
        RowTitle(strings.get("APP.scan_qr_code"), color = Accent)
    }
}
