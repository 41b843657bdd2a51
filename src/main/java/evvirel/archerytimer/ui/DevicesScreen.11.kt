package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.sync.PeerDescriptor

/** Active-member row: the name and its sync status, a reconnect hint on a
 * lost member, and the disconnect control. */
@Composable
private fun MemberRow(member: MemberUi, retry: () -> Unit, disconnect: () -> Unit) {
    val strings = LocalStrings.current
    val isLost = member.syncStatus.isLost
    val status = member.syncStatus.label(strings)
    // The row itself is tappable only for a lost member, and then it retries. The disconnect icon
    // has its own press handler in every state.
    FormRow(
        icon = { Icon(AppIcons.kind(member.peer.kind), contentDescription = null, tint = Color.White) },
        onClick = if (isLost) retry else null,
        trailing = {
            if (isLost) {
                // The reconnect hint shows only when the row tap would retry.
                Icon(
                    AppIcons.restart,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = accent,
                )
                Text(
                    strings.get(L.app.reconnect),
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 3.dp, end = 10.dp),
                )
            }
            Icon(
                AppIcons.cancel,
                contentDescription = strings.get(L.app.disconnect),
                modifier = Modifier.size(22.dp).pressDim(disconnect),
                tint = secondaryText,
            )
        },
    ) {
        RowTitle(member.peer.name)
        if (status != null) {
            // The status text is selectable so it can be copied.
            SelectionContainer {
                Text(
                    status,
                    color = if (isLost) failure else secondaryText,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        } else {
            // No status yet: the member is still syncing.
            Spinner(12.dp)
        }
    }
}

/** An advertised device; tapping connects to it. A device that is already
 * controlled by another group is flagged as such. */
@Composable
private fun AvailableRow(peer: PeerDescriptor, isConnecting: Boolean, connect: () -> Unit) {
    val strings = LocalStrings.current
    // While a connection is in progress the row takes no taps, so repeated taps cannot start
    // another connect.
    FormRow(
        icon = { Icon(AppIcons.kind(peer.kind), contentDescription = null, tint = Color.White) },
        onClick = if (isConnecting) null else connect,
    ) {
        RowTitle(peer.name)
        // A busy device stays tappable. The flag only warns and does not block connecting.
        if (peer.isBusy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    AppIcons.group,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = caution,
                )
                Text(
                    strings.get(L.app.already_controlled),
                    color = caution,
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
    // With no failed peer nothing is drawn, so the dialog disappears once failedPeer becomes null.
    val peer = fleet.failedPeer ?: return
    // Back or an outside tap calls acknowledge. Both choices sit in the confirm slot, so there is
    // no separate dismiss button.
    AlertDialog(
        onDismissRequest = acknowledge,
        confirmButton = {
            TextButton(onClick = { retypeCode(peer) }) {
                Text(strings.get(L.app.retype_code))
            }
            TextButton(onClick = { reconnect(peer) }) {
                Text(strings.get(L.app.reconnect))
            }
        },
    )
}
