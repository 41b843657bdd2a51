package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.application.RemoteSession
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.LocalStrings

/**
 * Banner that reports a failing or lost remote connection and lets the user retry
 * or open the devices screen. Shows nothing while every link is healthy.
 */
@Composable
private fun LinkBanner(
    fleet: FleetUi,
    retry: (PeerDescriptor) -> Unit,
    openDevices: () -> Unit,
) {
    val strings = LocalStrings.current
    // A member with a failure wins over one whose link is merely lost. The
    // failure's code is appended to the localized sentence.
    val failing = fleet.members.firstOrNull { it.failure != null }
        ?: fleet.members.firstOrNull { it.link == RemoteSession.Link.lost }
        ?: return
    // When the chosen member has no failure it was picked for a lost link, so the generic
    // connection-lost text stands in for a failure sentence.
    val sentence = failing.failure?.let { sentence(it, strings) }
        ?: strings.get("APP.connection_lost")
    val message = buildString {
        when {
            // The peer's name is prefixed only when more than one member is shown, since with a
            // single member the sentence alone already identifies it.
            fleet.members.size > 1 -> append(failing.peer.name).append(" \u2014 ")
        }
        append(sentence)
        // The " · code" suffix appears only for a failure; a lost link shows the plain sentence.
        failing.failure?.let { append(" \u00b7 ").append(it.code) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable {
                // A refused pairing won't fix itself, so send the user to the
                // devices screen; anything else is retried.
                val refused = failing.failure?.isRefusedCode() == true
                // The retry receives the failing member's peer, so a retry reconnects that one
                // link rather than the whole fleet.
                if (refused) openDevices() else retry(failing.peer)
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The warning icon has no content description because the message text beside it already
        // carries the meaning for accessibility.
        Icon(
            imageVector = AppIcons.warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFFD60A),
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // This icon is the only element that names the tap action, so it carries the reconnect
        // label.
        Icon(
            imageVector = AppIcons.restart,
            contentDescription = strings.get("APP.reconnect"),
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }
}
