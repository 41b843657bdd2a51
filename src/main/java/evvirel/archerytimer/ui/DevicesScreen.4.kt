package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_no_wifi_title

/** The devices screen: the connected fleet and the devices found nearby.
 *  Every start runs a new scan. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DevicesScreen(container: AppContainerApi, close: () -> Unit) {
    val devices by container.devices.collectAsState()
    val fleet by container.fleet.collectAsState()
    val saved by container.saved.collectAsState()

    val strings = LocalStrings.current
    var pending by remember { mutableStateOf<PeerDescriptor?>(null) }
    var showingHelp by remember { mutableStateOf(false) }

    // Scan nonce, bumped on every start and on every rescan request.
    var scan by remember { mutableIntStateOf(0) }

    // Keyed on container, so each start marks the list shown and bumps the scan nonce, and each
    // stop or dispose marks it hidden again. Returning from the background therefore always
    // triggers a new scan.
    LifecycleStartEffect(container) {
        container.deviceListShown(true)
        scan++
        onStopOrDispose { container.deviceListShown(false) }
    }

    // A peer with a known code connects right away; otherwise the code is asked for.
    fun connect(peer: PeerDescriptor) {
        val known = container.knownCode(peer)
        // A known code is used without asking to remember it again. Otherwise setting pending
        // opens the code sheet.
        if (known != null) container.connect(peer, known, false) else pending = peer
    }

    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        FormTopBar(
            title = strings.get("APP.devices"),
            navigationIcon = {
                IconButton(onClick = close) { Icon(AppIcons.back, strings.get("SIGN.back"), Modifier.size(22.dp)) }
            },
            actions = {
                IconButton(onClick = { showingHelp = true }) {
                    Icon(AppIcons.help, strings.string(Res.string.ui_no_wifi_title))
                }
            },
        )

        Column(Modifier.verticalScroll(rememberScrollState())) {
            SectionHeader(strings.get(L.app.connected_devices))
            SectionCard {
                // A divider goes between rows only, never before the first one.
                fleet.members.forEachIndexed { i, member ->
                    if (i > 0) RowDivider(iconRowInset)
                    // Keyed on container and member, so MemberRow gets the same lambda instances
                    // across recompositions until the member itself changes.
                    val retry = remember(container, member) { { container.retry(member.peer) } }
                    val disconnect = remember(container, member) { { container.disconnect(member.peer) } }
                    MemberRow(member, retry, disconnect)
                }
            }
            // Nearby devices; the trailing action requests a rescan.
            DeviceSection(strings, devices, scan, onConnect = { connect(it) }, onNetworkHelp = { showingHelp = true }) { scan++ }
        }
    }

    // The sheet stays up while a peer is pending. Both connecting and dismissing clear it, so it
    // closes either way.
    pending?.let { peer ->
        AddressCodeSheet(
            device = strings.localized(peer.name),
            saved = saved[peer.address],
            onConnect = { code, remember ->
                container.connect(peer, code, remember)
                pending = null
            },
            onDismiss = { pending = null },
        )
    }

    if (showingHelp) {
        WifiHelpSheet(CoachmarkPlacement.Below.matching(isCompact = true)) { showingHelp = false }
    }
}

/** One fleet member: its icon, label and name, its connection state, and a
 *  disconnect or reconnect action depending on that state. */
@Composable
private fun MemberRow(
    member: MemberUi,
    retry: () -> Unit,
    disconnect: () -> Unit,
) {
    val strings = LocalStrings.current
    val label = member.label(strings, placeholderSuffix = L.target)
    // Only members with a peer show their own name. The rest fall back to the localized device
    // placeholder.
    val shares = member.peer != null
    // Without a peer, the localized placeholder stands in for the name.
    val name = if (shares) member.name.ifEmpty { "-" } else strings.get(L.app.this_device)
    // Rebuilt only when label or name change, not on every recomposition.
    val description = remember(label, name) { a11y(label, name) }
    SummaryRow(
        icon = if (member.isHost) AppIcons.door else AppIcons.dot,
        title =
            buildString {
                append(label)
                append(" • ")
                // The title uses member.shown rather than the name used for the accessibility
                // description.
                if (shares) append(member.shown) else append(strings.get(L.app.this_device))
            },
        axis = member.layoutAxis,
        modifier = Modifier.semantics { contentDescription = description },
    ) {
        val detail = strings.get(L.connectionState(member.connection))
        CaptionText(detail)
        // Only connected and disconnected members get an action. Every other state shows just the
        // caption.
        when (member.connection) {
            PhoneConnectionState.CONNECTED -> {
                // Disconnecting asks for confirmation first.
                var asking by remember { mutableStateOf(false) }
                SummaryRowAction(
                    strings.get(L.app.disconnect),
                    showVertically = SummaryLayoutAxis.VERTICAL, labelWeight = SummaryRowDefaults.equalLabelWidth,
                ) { asking = true }
                // Confirm and cancel both reset asking, so the dialog never lingers after a
                // choice.
                if (asking) {
                    StringsResolver(strings) {
                        ConfirmDialog(
                            L.app.disconnect,
                            L.app.disconnect_note,
                            L.app.disconnect,
                            onConfirm = {
                                disconnect()
                                asking = false
                            },
                            onCancel = { asking = false },
                        )
                    }
                }
            }
            PhoneConnectionState.DISCONNECTED -> CompactButton(strings.get(L.app.reconnect), retry)
            else -> Unit
        }
    }
}
