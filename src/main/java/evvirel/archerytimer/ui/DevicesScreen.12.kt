package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.Localizer

// Alert helpers of the devices screen for a sync failure: the action
// buttons, the failure message and its details. Button labels declared elsewhere:
// @Composable private fun retypeButtonLabel(strings: Localizer, scope: RowScope)
// @Composable private fun reconnectButtonLabel(strings: Localizer, scope: RowScope)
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
        if (failure.isRefusedCode) {
            TextButton(onClick = { onRetypeConnectionCode(subject) }) {
                // this is the RowScope of the button's content, handed to the label helper.
                retypeButtonLabel(strings, this)
            }
        } else {
            TextButton(onClick = { onReconnect(subject) }) {
                reconnectButtonLabel(strings, this)
            }
        }
    }
}

/**
 * The close button does not depend on the failure or the subject.
 */
@Composable
private fun failureAlertButtons(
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
