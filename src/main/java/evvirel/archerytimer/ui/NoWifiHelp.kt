/*
 * Shows an alert dialog with an icon, a localised title and note, and one close button; the back
 * gesture, a tap outside and the button all end in the same onDismiss callback.
 */
package evvirel.archerytimer.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.localization.LocalStrings
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_no_wifi_note
import evvirel.archerytimer.ui.resources.ui_no_wifi_title

/** Help for devices that find no timer: share over one network, or pass on the code or link. */
@Composable
fun NoWifiHelp(onDismiss: () -> Unit) {
    val strings = LocalStrings.current
    // Back is routed to onDismiss for as long as the dialog is composed.
    LocalPlatform.current.BackHandler(true, onDismiss)
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsNoWifiHelp.wifiIcon,
        title = { Text(strings.string(Res.string.ui_no_wifi_title)) },
        text = {
            Text(strings.string(Res.string.ui_no_wifi_note), style = MaterialTheme.typography.bodyMedium)
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings[L.action.close]) } },
    )
}
