package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.application.RemoteSession
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.localStrings

/** Action to open the remote: a full-width button when prominent, otherwise inside a section card. */
@Composable
private fun OpenRemoteButton(prominent: Boolean, open: () -> Unit) {
    val strings = localStrings.current
    if (prominent) {
        Button(
            onClick = open,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            // The end padding sits inside the fixed size, so the glyph gets 22 − 8 = 14dp of
            // width.
            Icon(Icons.Default.PhoneAndroid, contentDescription = null, modifier = Modifier.size(22.dp).padding(end = 8.dp))
            Text(strings[L.app.open_remote], style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
        }
    } else {
        SectionCard {
            Button(
                onClick = open,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                // Here the glyph gets 18 − 6 = 12dp of width, since this button is 48dp tall
                // rather than 52dp.
                Icon(Icons.Default.PhoneAndroid, contentDescription = null, modifier = Modifier.size(18.dp).padding(end = 6.dp))
                Text(strings[L.app.open_remote], style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

@Composable
private fun MemberRow(member: MemberUi, retry: () -> Unit, disconnect: () -> Unit) {
    val strings = localStrings.current
    // Only a lost row is tappable, and tapping it retries. Other rows act only through the
    // disconnect button.
    val lost = member.link == RemoteSession.Link.lost
    // A recorded failure replaces the link-based status. Idle and connecting rows get no second
    // line.
    val status = member.failure?.let { "${sentence(it, strings)} · ${it.code}" } ?: when (member.link) {
        RemoteSession.Link.idle, RemoteSession.Link.connecting -> null
        RemoteSession.Link.connected -> strings[L.app.via_network]
        RemoteSession.Link.lost -> strings[L.app.connection_lost]
    }
    FormRow(
        onClick = if (lost) retry else null,
        leading = {
            Icon(Icons.Default.Watch, contentDescription = null, tint = if (lost) Color.Gray else accent)
        },
        accessory = {
            val description = strings[L.app.disconnect]
            IconButton(onClick = disconnect, modifier = Modifier.semantics { contentDescription = description }) {
                Icon(Icons.Default.Cancel, contentDescription = description, tint = Color.Red.copy(alpha = 0.85f))
            }
        },
        content = {
            Column {
                Text(member.name)
                // Status text turns red only while the link is lost, so a failure on a link that
                // is not lost stays gray.
                status?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = if (lost) Color.Red else Color.Gray) }
            }
        },
    )
}

@Composable
private fun AvailableRow(peer: PeerDescriptor, isConnecting: Boolean, connect: () -> Unit) {
    val strings = localStrings.current
    // While connecting, a spinner takes the place of the chevron, but the row still calls connect
    // when tapped.
    FormRow(
        accessory = if (isConnecting) ({ CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp)) }) else null,
        chevron = !isConnecting,
        onClick = connect,
        leading = { Icon(Icons.Default.Sensors, contentDescription = null, tint = accent) },
        content = { Text(strings.format(L.devices.SCOREBOARD_FORMAT, peer.name)) },
    )
}

@Composable
private fun FailureAlert(
    fleet: FleetUi,
    acknowledge: () -> Unit,
    retypeCode: (PeerDescriptor) -> Unit,
    reconnect: (PeerDescriptor) -> Unit,
) {
    val strings = localStrings.current
    // With no failure recorded the composable returns early and no dialog is shown.
    val failure = fleet.failure ?: return
    val peer = fleet.failingPeer
    // Without a failing peer the dialog keeps only Cancel and its body shows only the error code.
    AlertDialog(
        onDismissRequest = acknowledge,
        confirmButton = {
            when (failure) {
                is SyncError.PeerNotFound -> if (peer != null)
                    // A missing peer and a failed handshake both go back to code entry; only the
                    // button label differs. Every other error reconnects to the same peer.
                    TextButton(onClick = { retypeCode(peer) }) { Text(strings[L.app.retype_code]) }
                is SyncError.Handshake -> if (peer != null)
                    TextButton(onClick = { retypeCode(peer) }) { Text(strings[L.app.reconnect]) }
                else -> if (peer != null)
                    TextButton(onClick = { reconnect(peer) }) { Text(strings[L.app.reconnect]) }
            }
        },
        dismissButton = {
            TextButton(onClick = acknowledge) { Text(strings[L.action.close]) }
        },
        title = { Text(sentence(failure, strings)) },
        text = { Text(if (peer != null) "${peer.displayName} · ${failure.code}" else "${failure.code}") },
    )
}
