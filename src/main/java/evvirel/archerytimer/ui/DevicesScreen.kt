package evvirel.archerytimer.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import evvirel.archerytimer.application.RemoteSession
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.DeviceName
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.LocalStrings
import evvirel.archerytimer.ui.localization.Localizer
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_no_wifi_title
import evvirel.archerytimer.ui.resources.ui_paste_link
import evvirel.archerytimer.ui.resources.ui_paste_link_connect
import evvirel.archerytimer.ui.resources.ui_scanner_downloading
import evvirel.archerytimer.ui.resources.ui_scanner_unavailable
import evvirel.archerytimer.ui.resources.ui_scanner_unavailable_note
import evvirel.archerytimer.ui.resources.ui_shared_remotes
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    val browseFailure = container.browseFailure.collectAsState()
    val connecting = container.connecting.collectAsState()
    val opened by container.openedLink.collectAsState()
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // A non-null peer is waiting for a pairing code and keeps the code dialog open.
    val pending = remember { mutableStateOf<PeerDescriptor?>(null) }
    // Shown when an opened link cannot be used.
    val invalidLink = remember { mutableStateOf(false) }
    val showingHelp = remember { mutableStateOf(false) }
    val scannerDownloading = remember { mutableStateOf(false) }
    val scannerUnavailable = remember { mutableStateOf(false) }
    val cameraDenied = remember { mutableStateOf(false) }
    // True while a timed scan is running.
    val isScanning = remember { mutableStateOf(false) }
    // Each increment starts a fresh timed scan.
    val scan = remember { mutableIntStateOf(0) }
    val fieldPresses = remember { FieldPresses() }
    val scanKey = scan.intValue

    // Each scan request rescans and shows the busy indicator for five seconds.
    LaunchedEffect(scanKey) {
        // Key 0 is the value before any scan request, so the first composition starts no scan; the
        // first scan comes from the start effect below raising the key to 1.
        if (scan.intValue == 0) return@LaunchedEffect
        isScanning.value = true
        container.rescan()
        // A new request cancels this wait and sets the flag again, so the indicator ends five
        // seconds after the latest request: requests at 0 s and 3 s keep it on until 8 s.
        delay(5.seconds)
        isScanning.value = false
    }

    // Keyed on container, so each start marks the list shown and bumps the scan nonce, and each
    // stop or dispose marks it hidden again: discovery runs only while the screen is started, and
    // returning from the background always triggers a new scan.
    LifecycleStartEffect(container) {
        container.deviceListShown(true)
        scan.intValue++
        DeviceListStopOrDispose(this, container)
    }

    // Offer only other devices that are not connected yet.
    val available =
        discovered.filter {
            // This device's own advertisement is dropped by comparing ids.
            it.id != container.deviceId && !fleet.isConnected(it)
        }
    // Keyed on the opened link so each new link is handled.
    LaunchedEffect(opened) {
        // A null value means no link is waiting to be handled.
        val current = opened ?: return@LaunchedEffect
        when (current) {
            is OpenedLink.Host -> {
                // A peer that is already a member or is being connected to is not connected again.
                val peer = current.peer
                // Membership is matched by peer id, so a link for a peer that is already in the
                // fleet triggers no new connection.
                val driven = fleet.members.any { it.peer.id == peer.id }
                if (!driven && peer.id !in connecting.value) {
                    connectPeer(peer, container, pending)
                }
            }
            is OpenedLink.Invalid -> invalidLink.value = true
            is OpenedLink.Own -> Unit
        }
        // Mark the link handled so it is not processed again.
        container.linkHandled(current)
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = { devicesTopBar(strings, close, { showingHelp.value = true }) },
            containerColor = PageBackground,
        ) { padding ->
            devicesScreenBody(
                padding = padding,
                fieldPresses = fieldPresses,
                container = container,
                fleet = fleet,
                strings = strings,
                openRemote = openRemote,
                available = available,
                platform = platform,
                connecting = connecting,
                pending = pending,
                browseFailure = browseFailure,
                isScanning = isScanning,
                scan = scan,
                scannerDownloading = scannerDownloading,
                scannerUnavailable = scannerUnavailable,
                cameraDenied = cameraDenied,
                showingHelp = showingHelp,
            )
        }
        // Outside the Scaffold so the scanner's own UI covers the whole screen.
        platform.codeScanner?.Screen()
    }

    if (invalidLink.value) {
        platform.BackHandler(true) { invalidLink.value = false }
        AlertDialog(
            onDismissRequest = { invalidLink.value = false },
            confirmButton = { closeAlertButton(invalidLink, strings) },
            title = { InvalidLinkTitle(strings) },
            text = { InvalidLinkNote(strings) },
        )
    }

    if (scannerUnavailable.value) {
        platform.BackHandler(true) { scannerUnavailable.value = false }
        AlertDialog(
            onDismissRequest = { scannerUnavailable.value = false },
            confirmButton = { ScannerUnavailableCloseButton(scannerUnavailable, strings) },
            title = { ScannerUnavailableTitle(strings) },
            text = { ScannerUnavailableNote(strings) },
        )
    }

    if (cameraDenied.value) {
        platform.BackHandler(true) { cameraDenied.value = false }
        AlertDialog(
            onDismissRequest = { cameraDenied.value = false },
            confirmButton = { CameraDeniedCloseButton(cameraDenied, strings) },
            title = { Text(strings.get("APP.scan_qr_code")) },
            text = { CameraDeniedMessage(strings) },
        )
    }

    // Submitting or dismissing clears the pending peer, so the dialog closes either way; only a
    // submit connects, using the entered code.
    pending.value?.let { peer ->
        PairingCodeDialog(
            peer = peer,
            connect = { code -> connectWithCode(container, peer, pending, code) },
            cancel = { pending.value = null },
        )
    }

    if (showingHelp.value) {
        NoWifiHelp(onDismiss = { showingHelp.value = false })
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
        acknowledge = clearFailure,
        retypeCode = { peer -> clearAndConnect(container, scope, pending, peer) },
        reconnect = { peer -> retryPeer(container, peer) },
    )
}

private val QrSide = 168.dp

/** The top bar: back, the title and the no-Wi-Fi help. */
@Composable
private fun devicesTopBar(strings: Localizer, close: () -> Unit, onHelp: () -> Unit) {
    FormTopBar(
        title = strings.get("APP.devices"),
        navigationIcon = {
            IconButton(onClick = close) { Icon(AppIcons.back, strings.get("SIGN.back"), Modifier.size(22.dp)) }
        },
        actions = {
            IconButton(onClick = onHelp) {
                Icon(AppIcons.help, strings.string(Res.string.ui_no_wifi_title))
            }
        },
    )
}

// A peer with a known code connects right away; otherwise the code is asked for.
private fun connectPeer(peer: PeerDescriptor, container: AppContainerApi, pending: MutableState<PeerDescriptor?>) {
    val known = container.knownCode(peer)
    // A known code is used without asking to remember it again. Otherwise setting pending opens
    // the code dialog; clearing it first closes any open dialog before the connection starts.
    if (known != null) {
        pending.value = null
        container.connect(peer, known, false)
    } else {
        pending.value = peer
    }
}

/** The connected members, a divider between rows only, never before the first one. */
@Composable
private fun connectedDevicesCard(fleet: FleetUi, container: AppContainerApi) {
    fleet.members.forEachIndexed { i, member ->
        if (i > 0) RowDivider(iconRowInset)
        // Keyed on container and member, so MemberRow gets the same lambda instances
        // across recompositions until the member itself changes.
        val retry = remember(container, member) { { retryPeer(container, member.peer) } }
        val disconnect = remember(container, member) { { container.disconnect(member.peer) } }
        MemberRow(member, retry, disconnect)
    }
}

/**
 * Body of the share card: the code, then the selectable link text with a QR panel beside it
 * while a link is available, followed by a row that regenerates the code.
 */
@Composable
private fun ColumnScope.pairingCodeCard(
    host: LocalTimerHost,
    shown: String,
    linkState: State<String?>,
    strings: Localizer,
) {
    pairingCodeText(shown)
    // QR panel, only if link is available
    val link = linkState.value
    // The check is on a local copy because a State's value can't be smart-cast to non-null.
    if (link != null) {
        RowDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the link text only the width left after the fixed-width QR panel,
            // so a long link wraps instead of pushing the panel out of the row.
            SelectionContainer(modifier = Modifier.weight(1f)) {
                Text(text = link, color = SecondaryText, fontSize = 13.sp)
            }
            // The panel width equals the QR side, so the caption wraps within the code's width.
            Column(
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .width(QrSide),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Size comes before clip so the corners are rounded on the QrSide box.
                val qrModifier = Modifier
                    .size(QrSide)
                    .clip(RoundedCornerShape(8.dp))
                QrCode(link, modifier = qrModifier, description = strings.get(L.app.scan_with_camera))
                Text(
                    text = strings.get(L.app.scan_with_camera),
                    modifier = Modifier.padding(top = 6.dp),
                    color = SecondaryText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp,
                )
            }
        }
    }
    RowDivider()
    FormRow(
        onClick = { host.regenerateCode() },
        icon = ComposableSingletonsDevicesScreen.restartIcon,
    ) {
        Text(
            text = strings.get(L.app.regenerate_code),
            color = Accent,
        )
    }
}

/**
 * Connect button of the paste-link row; enabled once a link has been entered.
 */
@Composable
private fun RowScope.pasteLinkConnectButton(
    open: (String) -> Unit,
    focus: FocusManager,
    textState: MutableState<String>,
    strings: Localizer,
) {
    // Whitespace-only input keeps the button disabled; focus is cleared before open runs.
    TextButton(
        onClick = pasteLinkRowSubmitAction(open, focus, textState),
        enabled = textState.value.isNotBlank(),
    ) {
        // This colour test repeats the enabled condition. Change both together, or the label
        // colour won't match the button state.
        Text(
            text = strings.string(Res.string.ui_paste_link_connect),
            color = if (textState.value.isNotBlank()) Accent else SecondaryText,
        )
    }
}

@Composable
internal fun Spinner(size: Dp = 18.dp) {
    CircularProgressIndicator(
        modifier = Modifier.size(size),
        color = SecondaryText,
        strokeWidth = 2.dp,
    )
}

// Marks each press on a field so the screen-level handler leaves the focus alone.
private fun Modifier.claimsPresses(presses: FieldPresses): Modifier =
    this.pointerInput(presses) {
        // Consumed presses still count, because the text field itself consumes its own down
        // event.
        awaitEachGesture { claimPresses(presses) }
    }

@Composable
private fun Modifier.releasesFocusOnPress(presses: FieldPresses): Modifier {
    val focus = LocalFocusManager.current
    // Keeping the handler stable across recompositions stops pointerInput restarting and dropping
    // a gesture in progress.
    val handler = remember(presses, focus) {
        PointerInputEventHandler { ->
            // A press that no field claimed drops the focus; a claim covers one press only.
            awaitEachGesture { releaseFocusOnPress(presses, focus) }
        }
    }
    // Keying on the handler restarts input only when the flag holder or focus manager changes.
    return this.pointerInput(presses, handler)
}

@Composable
private fun NameSection(container: AppContainerApi, fieldPresses: FieldPresses) {
    val strings = LocalStrings.current
    val focus = LocalFocusManager.current
    val stored = container.settings.settingsFlow.collectAsState()
    // Read once without a key, so later settings changes never overwrite text being typed. A
    // missing name starts as empty.
    val edited = remember {
        mutableStateOf(stored.value.deviceName ?: "")
    }
    val focused = remember { mutableStateOf(false) }
    Spacer(modifier = Modifier.height(16.dp))
    SectionCard {
        FormRow(trailing = { ShuffleNameIcon(strings, focus, container, edited) }) {
            nameSectionRow(strings, focus, fieldPresses, container, edited, focused)
        }
    }
}

@Composable
private fun ShareSection(container: AppContainerApi) {
    val strings = LocalStrings.current
    val host = container.host
    val sharing = host.sharing.collectAsState()
    val canShare = host.canShare.collectAsState()
    val code = host.pairingCode.collectAsState()
    val failure = host.failure.collectAsState()
    val remotes = host.remotes.collectAsState()
    Spacer(modifier = Modifier.height(32.dp))
    SectionCard {
        shareSectionContent(host, canShare, sharing, strings, container, remotes, failure)
    }
    SectionFooter(
        strings.get(
            if (canShare.value) {
                L.app.share_this_timer_note
            } else {
                L.app.name_required
            },
        ),
        color = if (canShare.value) SecondaryText else Caution,
    )
    val shown = code.value
    val link = container.pairingLink.collectAsState()
    // The link card shows only while sharing and once a pairing code exists.
    if (sharing.value && shown != null) {
        Spacer(modifier = Modifier.height(32.dp))
        SectionCard {
            pairingCodeCard(host, shown, link, strings)
        }
        SectionFooter(strings.get(L.app.pairing_code_note))
    }
}

/** Single-line field for a pasted link, with a connect button; the keyboard's Go action opens it. */
@Composable
private fun PasteLinkRow(open: (String) -> Unit, fieldPresses: FieldPresses) {
    val strings = LocalStrings.current
    val focus = LocalFocusManager.current
    // The text survives recomposition, but remember does not keep it across a configuration
    // change.
    val text = remember { mutableStateOf("") }
    FormRow(
        icon = ComposableSingletonsDevicesScreen.linkIcon,
        trailing = { pasteLinkConnectButton(open, focus, text, strings) },
    ) {
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(
                onGo = { pasteLinkRowSubmit(open, focus, text) }),
            singleLine = true,
            cursorBrush = SolidColor(Accent),
            modifier = Modifier.fillMaxWidth()
                .claimsPresses(fieldPresses),
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // placeholder while nothing has been entered
                    if (text.value.isEmpty()) Text(
                        strings.string(Res.string.ui_paste_link),
                        style = MaterialTheme.typography.bodyLarge,
                        color = SecondaryText.copy(alpha = 0.6f),
                        maxLines = 1)
                    // The field is drawn after the placeholder, so it sits on top inside the Box.
                    // decorationBox must call field() for the input to appear at all.
                    field()
                }
            })
    }
}

// Whitespace-only input is ignored; only the trimmed link is passed to open, and the field keeps
// its text afterwards.
internal fun pasteLinkRowSubmit(open: (String) -> Unit, focus: FocusManager, text: MutableState<String>) {
    val link = text.value.trim()
    if (link.isEmpty()) return
    // Focus is dropped before open is called, so editing ends and the keyboard can close even if
    // open moves to another screen.
    focus.clearFocus()
    open(link)
}

/** Opens the remote screen: a full button when prominent, otherwise a form row in a card. */
@Composable
private fun OpenRemoteButton(prominent: Boolean, open: () -> Unit) {
    val strings = LocalStrings.current
    if (prominent) {
        Button(
            onClick = open,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            // The icon has no content description because the label next to it names the action.
            Icon(AppIcons.remote, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                strings[L.app.open_remote],
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    } else {
        SectionCard {
            FormRow(onClick = open, icon = ComposableSingletonsDevicesScreen.remoteIcon) {
                RowTitle(strings["APP.open_remote"], Accent)
            }
        }
    }
}

// Device section rows: found peers, the search row, the QR scanner row and the paste-link row.
@Composable
private fun ColumnScope.DeviceRows(
    available: List<PeerDescriptor>,
    platform: PlatformUi,
    container: AppContainerApi,
    fieldPresses: FieldPresses,
    connecting: State<Set<Uuid>>,
    pending: MutableState<PeerDescriptor?>,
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
            icon = ComposableSingletonsDevicesScreen.devicesOffIcon,
            title = { emptyListNote(strings) },
        )
        RowDivider(inset = iconRowInset)
    }
    // Bumping the counter starts a new search
    val onScan = remember { { scan.intValue += 1 } }
    FormRow(
        icon = ComposableSingletonsDevicesScreen.devicesIcon,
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
            icon = ComposableSingletonsDevicesScreen.qrScanIcon,
            trailing = { scannerSpinner(scannerDownloading) },
            onClick = scanAction,
            enabled = !scannerDownloading.value,
        ) { scannerTitle(strings, scannerDownloading) }
    }

    // The paste row appears only on platforms that take pasted links.
    if (platform.pastesLinks) {
        RowDivider(inset = iconRowInset)
        val open = remember(container) { openLinkReference(container) }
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
    available: List<PeerDescriptor>,
    platform: PlatformUi,
    connecting: State<Set<Uuid>>,
    pending: MutableState<PeerDescriptor?>,
    browseFailure: State<SyncError?>,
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
                DeviceRows(
                    available = available,
                    platform = platform,
                    container = container,
                    fieldPresses = fieldPresses,
                    connecting = connecting,
                    pending = pending,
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
                Icon(AppIcons.help, contentDescription = null, modifier = Modifier.size(18.dp))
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

@Composable
private fun InvalidLinkTitle(strings: Localizer) {
    Text(strings.get(L.app.invalid_link))
}

@Composable
private fun InvalidLinkNote(strings: Localizer) {
    Text(strings.get(L.app.invalid_link_note), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun ScannerUnavailableCloseButton(
    scannerUnavailable: MutableState<Boolean>,
    strings: Localizer,
) {
    TextButton(onClick = { scannerUnavailable.value = false }) {
        Text(strings.get(L.action.close))
    }
}

@Composable
private fun ScannerUnavailableTitle(strings: Localizer) {
    Text(strings.string(Res.string.ui_scanner_unavailable))
}

@Composable
private fun ScannerUnavailableNote(strings: Localizer) {
    Text(strings.string(Res.string.ui_scanner_unavailable_note), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun CameraDeniedCloseButton(
    cameraDenied: MutableState<Boolean>,
    strings: Localizer,
) {
    TextButton(onClick = { cameraDenied.value = false }) {
        Text(strings.get(L.action.close))
    }
}

@Composable
private fun CameraDeniedMessage(strings: Localizer) {
    Text(strings.get(L.app.camera_denied), style = MaterialTheme.typography.bodyMedium)
}

private fun connectWithCode(
    container: AppContainerApi,
    peer: PeerDescriptor,
    pending: MutableState<PeerDescriptor?>,
    code: String,
) {
    // Pending is cleared before connecting, so it no longer holds this peer once the connection
    // starts.
    pending.value = null
    container.connect(peer, code, true)
}

private fun clearAndConnect(
    container: AppContainerApi,
    scope: CoroutineScope,
    pending: MutableState<PeerDescriptor?>,
    peer: PeerDescriptor,
) {
    // Failures are cleared before the launch, so the new attempt starts with no earlier failures
    // recorded; the peer is dropped and then asked for its code again.
    container.fleet.clearFailures()
    scope.launch { disconnectPeer(container, peer, pending) }
}

private fun retryPeer(container: AppContainerApi, peer: PeerDescriptor) {
    // Clears recorded failures first, as clearAndConnect does, so the retry starts fresh.
    container.fleet.clearFailures()
    container.retry(peer)
}

@Composable
private fun RowScope.ShuffleNameIcon(
    strings: Localizer,
    focus: FocusManager,
    container: AppContainerApi,
    edited: MutableState<String>,
) {
    Icon(
        AppIcons.shuffle,
        contentDescription = strings.get(L.app.random_name),
        modifier = Modifier.padding(start = 12.dp).size(22.dp).pressDim(onClick = remember(focus, container) {
            {
                // The new random name is stored before commitName runs, so the commit saves it
                // rather than the old text.
                edited.value = DeviceName.random(PeerDescriptor.Kind.unknown, edited.value)
                focus.clearFocus()
                commitName(container, edited)
            }
        }),
        tint = SecondaryText,
    )
}

/** Stores the typed name, trimmed; a blank name clears it. */
private fun commitName(container: AppContainerApi, edited: MutableState<String>) {
    edited.value = DeviceName.trimmed(edited.value)
    container.rename(edited.value)
}

private fun KeyboardActionScope.clearNameFocus(focus: FocusManager) {
    focus.clearFocus()
}

// Saves the name when the field loses focus.
private fun onNameFocusChanged(
    focused: MutableState<Boolean>,
    container: AppContainerApi,
    edited: MutableState<String>,
    focusState: FocusState,
) {
    // Reads the previous focus flag before it is overwritten below, so the name is saved only on a
    // focused-to-unfocused transition and never while simply staying unfocused.
    if (focused.value && !focusState.isFocused) {
        commitName(container, edited)
    }
    focused.value = focusState.isFocused
}

// Keeps the cut-down name only when trimming removed more than surrounding whitespace.
private fun onNameTyped(edited: MutableState<String>, typed: String) {
    val cut = DeviceName.trimmed(typed)
    // If typed is " ab " and the cut name is "ab", 2 < 2 is false, so the raw text with its spaces
    // stays in the field.
    edited.value = if (cut.length < typed.trim().length) cut else typed
}

// Row of the device name section: a label and an inline, right-aligned name field.
@Composable
private fun ColumnScope.nameSectionRow(
    strings: Localizer,
    focus: FocusManager,
    fieldPresses: FieldPresses,
    container: AppContainerApi,
    edited: MutableState<String>,
    focused: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label is kept to one line, with 12dp between it and the field.
        Text(
            strings[L.app.this_device],
            modifier = Modifier.padding(end = 12.dp),
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
        )
        // weight(1f) gives the field all the width the label leaves, and the end alignment keeps
        // the name against the right edge. singleLine with ImeAction.Done gives one Done key,
        // routed to clearNameFocus.
        BasicTextField(
            value = edited.value,
            onValueChange = { onNameTyped(edited, it) },
            modifier = Modifier
                .weight(1f)
                .claimsPresses(fieldPresses)
                .onFocusChanged { onNameFocusChanged(focused, container, edited, it) },
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = SecondaryText,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = { clearNameFocus(focus) },
            ),
            singleLine = true,
            cursorBrush = SolidColor(Accent),
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // While nothing is typed, the system device name is shown as a hint.
                    if (edited.value.isEmpty()) {
                        // The hint uses the field's text style at reduced alpha, so it matches
                        // typed text in size but reads as a placeholder.
                        Text(
                            container.systemDeviceName,
                            color = SecondaryText.copy(alpha = 0.6f),
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    // The field is drawn after the hint so it sits on top of it in the Box,
                    // keeping the cursor and taps on the field; both are aligned to the end, so
                    // the hint lines up with typed text.
                    field()
                }
            },
        )
    }
}

/**
 * Share toggle of the share row; enabled only while sharing is possible.
 */
@Composable
private fun shareSwitch(host: LocalTimerHost, sharing: State<Boolean>, canShare: State<Boolean>, rowScope: RowScope) {
    // The callback is remembered per host, so recomposition reuses it until the host changes.
    Switch(
        checked = sharing.value,
        onCheckedChange = remember(host) { { on: Boolean -> host.setSharing(on); Unit } },
        thumbContent = ComposableSingletonsDevicesScreen.emptyThumb,
        enabled = canShare.value,
        colors = iosSwitchColors())
}

/**
 * Title and remote-count subtitle of the share row.
 */
@Composable
private fun shareSectionFields(
    strings: Localizer,
    container: AppContainerApi,
    canShare: State<Boolean>,
    sharing: State<Boolean>,
    remotes: State<Int>,
    columnScope: ColumnScope
) {
    // The title is dimmed when sharing is not possible, matching the disabled switch.
    RowTitle(
        text = strings.get(L.app.share_this_timer),
        color = if (canShare.value) Color.White else SecondaryText)
    // The subtitle appears only while sharing with at least one remote; the count picks the plural
    // form and is also passed as an argument with the device name.
    if (sharing.value && remotes.value > 0) Text(
        strings.plural(
            Res.plurals.ui_shared_remotes,
            remotes.value,
            container.deviceName,
            remotes.value),
        color = SecondaryText,
        fontSize = 12.sp,
        lineHeight = 16.sp)
}

/**
 * Share row with an optional sync failure note below it.
 */
@Composable
private fun shareSectionContent(
    host: LocalTimerHost,
    canShare: State<Boolean>,
    sharing: State<Boolean>,
    strings: Localizer,
    container: AppContainerApi,
    remotes: State<Int>,
    failure: State<SyncError?>
) {
    // The whole row toggles sharing when tapped, but only while sharing is possible.
    FormRow(
        onClick = remember(host) { { host.toggleSharing(); Unit } },
        enabled = canShare.value,
        trailing = { shareSwitch(host, sharing, canShare, this) },
        content = { shareSectionFields(strings, container, canShare, sharing, remotes, this) },
    )
    // The divider and failure note are added only when an error is present.
    failure.value?.let {
        RowDivider()
        SyncFailureNote(it)
    }
}

// Large, centered, widely spaced text shown in the share section.
@Composable
private fun pairingCodeText(shown: String) {
    Text(
        shown,
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = roundedStyle(FontWeight.Bold, 42.sp).copy(letterSpacing = 6.sp))
}

/** Active-member row: the name and its sync status, a reconnect hint on a
 * lost member, and the disconnect control. */
@Composable
private fun MemberRow(member: MemberUi, retry: () -> Unit, disconnect: () -> Unit) {
    val strings = LocalStrings.current
    // Only a lost row is tappable, and tapping it retries.
    val isLost = member.link == RemoteSession.Link.lost
    // A recorded failure replaces the link-based status. Idle and connecting rows get no second
    // line.
    val status = member.failure?.let { "${it.sentence(strings)} · ${it.code}" } ?: when (member.link) {
        RemoteSession.Link.idle, RemoteSession.Link.connecting -> null
        RemoteSession.Link.connected -> strings[L.app.via_network]
        RemoteSession.Link.lost -> strings[L.app.connection_lost]
    }
    // Disconnecting asks for confirmation first.
    var asking by remember { mutableStateOf(false) }
    // The row itself is tappable only for a lost member, and then it retries. The disconnect icon
    // has its own press handler in every state.
    FormRow(
        icon = {
            Icon(AppIcons.kind(member.peer.kind), contentDescription = null, tint = if (isLost) Failure else Color.White)
        },
        onClick = if (isLost) retry else null,
        trailing = {
            if (isLost) {
                // The reconnect hint shows only when the row tap would retry.
                Icon(
                    AppIcons.restart,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Accent,
                )
                Text(
                    strings.get(L.app.reconnect),
                    color = Accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 3.dp, end = 10.dp),
                )
            }
            Icon(
                AppIcons.cancel,
                contentDescription = strings.get(L.app.disconnect),
                modifier = Modifier.size(22.dp).pressDim { asking = true },
                tint = SecondaryText,
            )
        },
    ) {
        RowTitle(member.peer.name)
        if (status != null) {
            // The status text is selectable so it can be copied.
            SelectionContainer {
                Text(
                    status,
                    color = if (isLost) Failure else SecondaryText,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        } else {
            // No status yet: the member is still syncing.
            Spinner(12.dp)
        }
    }
    // Confirm and cancel both reset asking, so the dialog never lingers after a choice.
    if (asking) {
        LocalPlatform.current.BackHandler(true) { asking = false }
        AlertDialog(
            onDismissRequest = { asking = false },
            confirmButton = {
                TextButton(onClick = {
                    disconnect()
                    asking = false
                }) { Text(strings.get(L.app.disconnect), color = Failure) }
            },
            dismissButton = { TextButton(onClick = { asking = false }) { Text(strings.get(L.action.close)) } },
            title = { Text(strings.get(L.app.disconnect)) },
            text = { Text(strings.get(L.app.disconnect_note)) },
        )
    }
}

/** An advertised device; tapping connects to it. A device that is already
 * controlled by another group is flagged as such. */
@Composable
private fun AvailableRow(peer: PeerDescriptor, isConnecting: Boolean, connect: () -> Unit) {
    val strings = LocalStrings.current
    // While a connection is in progress the row takes no taps, so repeated taps cannot start
    // another connect, and a spinner takes the place of the chevron.
    FormRow(
        icon = { Icon(AppIcons.kind(peer.kind), contentDescription = null, tint = Color.White) },
        onClick = if (isConnecting) null else connect,
        trailing = if (isConnecting) ComposableSingletonsDevicesScreen.rowSpinner
        else ({ Icon(AppIcons.chevron, contentDescription = null, tint = OutlineGrey) }),
    ) {
        RowTitle(peer.name)
        // A busy device stays tappable. The flag only warns and does not block connecting.
        if (peer.isBusy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    AppIcons.group,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Caution,
                )
                Text(
                    strings.get(L.app.already_controlled),
                    color = Caution,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
    }
}

/** Alert for a failed connection, offering to retype the pairing code or to
 * reconnect to the failed device. */
@Composable
private fun FailureAlert(
    fleet: FleetUi,
    acknowledge: () -> Unit,
    retypeCode: (PeerDescriptor) -> Unit,
    reconnect: (PeerDescriptor) -> Unit,
) {
    val strings = LocalStrings.current
    // With no failure recorded nothing is drawn, so the dialog disappears once it is cleared.
    val failure = fleet.failure ?: return
    val peer = fleet.failingPeer
    // Back or an outside tap calls acknowledge, as Close does.
    LocalPlatform.current.BackHandler(true, acknowledge)
    AlertDialog(
        onDismissRequest = acknowledge,
        confirmButton = { failureAlertActions(failure, peer, strings, reconnect, retypeCode) },
        dismissButton = { failureAlertCloseButton(strings, acknowledge) },
        title = { failureAlertMessage(failure, strings) },
        text = { failureAlertTechnicalDetails(peer, failure) },
    )
}

// Alert helpers of the devices screen for a sync failure: the action buttons, the failure message
// and its details.
@Composable
private fun failureAlertActions(
    failure: SyncError,
    subject: PeerDescriptor?,
    strings: Localizer,
    onReconnect: (PeerDescriptor) -> Unit,
    onRetypeConnectionCode: (PeerDescriptor) -> Unit,
) {
    // With no subject nothing is drawn here, since both actions need a peer to pass to their
    // callback.
    if (subject != null) {
        // A refused connection code asks for the code again instead of a plain reconnect.
        if (failure.isRefusedCode()) {
            TextButton(onClick = { onRetypeConnectionCode(subject) }) {
                Text(strings.get(L.app.retype_code))
            }
        } else {
            TextButton(onClick = { onReconnect(subject) }) {
                Text(strings.get(L.app.reconnect))
            }
        }
    }
}

/**
 * The close button does not depend on the failure or the subject.
 */
@Composable
private fun failureAlertCloseButton(
    strings: Localizer,
    onDismissFailure: () -> Unit,
) {
    TextButton(onClick = onDismissFailure) {
        Text(strings.get(L.action.close))
    }
}

@Composable
private fun failureAlertMessage(
    failure: SyncError,
    strings: Localizer,
) {
    Text(
        text = failure.sentence(strings),
        textAlign = TextAlign.Start,
    )
}

/**
 * With a null subject only the diagnostic is shown.
 */
@Composable
private fun failureAlertTechnicalDetails(
    subject: PeerDescriptor?,
    failure: SyncError,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A device name, shown as is, not localized.
        subject?.let {
            Text(text = it.name, fontWeight = FontWeight.SemiBold)
        }
        // Only the diagnostic is selectable, so it can be copied; the device name above is not.
        SelectionContainer {
            Text(text = failure.diagnostic, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
