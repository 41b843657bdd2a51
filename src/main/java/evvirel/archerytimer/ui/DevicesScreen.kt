package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.LocalStrings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Lists discovered devices for connecting, handles opened links and shows scan, camera, pairing
 * and failure dialogs.
 */
@Composable
fun DevicesScreen(
    container: AppContainerApi,
    fleet: FleetUi,
    openRemote: () -> Unit,
    close: () -> Unit,
) {
    val strings = LocalStrings.current
    val discovered by container.discoveredPeers.collectAsState()
    val browseFailure by container.browseFailure.collectAsState()
    val connecting by container.connecting.collectAsState()
    val opened by container.openedLink.collectAsState()
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // A non-null peer is waiting for a pairing code and keeps the code dialog open.
    var pending by remember { mutableStateOf<PeerDescriptor?>(null) }
    // Shown when an opened link cannot be used.
    var invalidLink by remember { mutableStateOf(false) }
    var showingHelp by remember { mutableStateOf(false) }
    var scannerDownloading by remember { mutableStateOf(false) }
    var scannerUnavailable by remember { mutableStateOf(false) }
    var cameraDenied by remember { mutableStateOf(false) }
    // True while a timed scan is running.
    var isScanning by remember { mutableStateOf(false) }
    // Each increment starts a fresh timed scan.
    val scan = remember { mutableIntStateOf(0) }
    val fieldPresses = remember { FieldPresses() }
    val scanKey = scan.intValue

    // Clearing the pending peer first closes any open pairing-code dialog before the connection
    // starts.
    fun connect(peer: PeerDescriptor) {
        pending = null
        container.connect(peer)
    }

    // Each scan request rescans and shows the busy indicator for five seconds.
    LaunchedEffect(scanKey) {
        // Key 0 is the value before any scan request, so the first composition starts no scan; the
        // first scan comes from the start effect below raising the key to 1.
        if (scan.intValue == 0) return@LaunchedEffect
        isScanning = true
        container.rescan()
        // A new request cancels this wait and sets the flag again, so the indicator ends five
        // seconds after the latest request: requests at 0 s and 3 s keep it on until 8 s.
        delay(5.seconds)
        isScanning = false
    }

    // The scan is stopped whenever the screen stops or leaves composition, so discovery runs only
    // while the screen is started.
    LifecycleStartEffect(Unit) {
        // Every return to the screen starts a fresh timed scan.
        scan.intValue++
        onStopOrDispose { container.stopScan() }
    }

    // Offer only other devices that are not connected yet.
    val available =
        discovered.filter {
            // This device's own advertisement is dropped by comparing ids.
            it.id != container.deviceId && !fleet.isConnected(it)
        }
    val link = opened
    // Keyed on the opened link so each new link is handled.
    LaunchedEffect(link) {
        // A null value means no link is waiting to be handled.
        val current = opened ?: return@LaunchedEffect
        when (current) {
            is OpenedLink.Host -> {
                // A peer that is already a member or is being connected to is not connected again.
                val peer = current.peer
                // Membership is matched by peer id, so a link for a peer that is already in the
                // fleet triggers no new connection.
                val driven = fleet.members.any { it.peer.id == peer.id }
                if (!driven && peer.id !in connecting) {
                    connect(peer)
                }
            }
            is OpenedLink.Invalid -> invalidLink = true
            is OpenedLink.Own -> Unit
        }
        // Mark the link handled so it is not processed again.
        container.linkHandled(current)
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = { devicesTopBar(strings, close, { showingHelp = true }) },
            containerColor = pageBackground,
        ) { padding ->
            devicesContent(
                padding = padding,
                fieldPresses = fieldPresses,
                container = container,
                fleet = fleet,
                strings = strings,
                openRemote = openRemote,
                available = available,
                platform = platform,
                connecting = connecting,
                pending = { pending },
                setPending = { pending = it },
                browseFailure = { browseFailure },
                isScanning = { isScanning },
                setScanning = { isScanning = it },
                scan = scan,
                scannerDownloading = { scannerDownloading },
                setScannerDownloading = { scannerDownloading = it },
                scannerUnavailable = { scannerUnavailable },
                setScannerUnavailable = { scannerUnavailable = it },
                cameraDenied = { cameraDenied },
                setCameraDenied = { cameraDenied = it },
                showingHelp = { showingHelp },
                setShowingHelp = { showingHelp = it },
            )
        }
        // Outside the Scaffold so the scanner's own UI covers the whole screen.
        platform.codeScanner?.Screen()
    }

    if (invalidLink) {
        AlertDialog(
            onDismissRequest = { invalidLink = false },
            confirmButton = { invalidLinkConfirm(strings) { invalidLink = false } },
            title = { invalidLinkTitle(strings) },
            text = { invalidLinkText(strings) },
        )
    }

    if (scannerUnavailable) {
        AlertDialog(
            onDismissRequest = { scannerUnavailable = false },
            confirmButton = { scannerConfirm(strings) { scannerUnavailable = false } },
            title = { scannerTitle(strings) },
            text = { scannerText(strings) },
        )
    }

    if (cameraDenied) {
        AlertDialog(
            onDismissRequest = { cameraDenied = false },
            confirmButton = { cameraConfirm(strings) { cameraDenied = false } },
            title = { cameraTitle(strings) },
            text = { cameraText(strings) },
        )
    }

    // Submitting or dismissing clears the pending peer, so the dialog closes either way; only a
    // submit connects, using the entered code.
    pending?.let { peer ->
        PairingCodeDialog(
            peer = peer,
            onSubmit = { code ->
                pending = null
                container.connect(peer, code)
            },
            onDismiss = { pending = null },
        )
    }

    if (showingHelp) {
        NoWifiHelp(onDismiss = { showingHelp = false })
    }

    // Dismissing a refused connection also disconnects the failing peer.
    val clearFailure = {
        val failingPeer = fleet.failingPeer
        val refused = fleet.failure.takeIf { it?.isRefusedCode() == true }?.let { failingPeer }
        container.fleet.clearFailures()
        if (refused != null) container.disconnect(refused)
    }
    FailureAlert(
        fleet = fleet,
        onDismissFailure = clearFailure,
        onRetryFailingPeer = { peer -> scope.launch { connect(peer) } },
        onDisconnectFailingPeer = { peer -> container.disconnect(peer) },
    )
}

private val QrSide = 168.dp
