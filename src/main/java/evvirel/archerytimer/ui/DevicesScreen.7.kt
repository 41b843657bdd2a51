package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.sync.DeviceName
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.Localizer
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_scanner_unavailable
import evvirel.archerytimer.ui.resources.ui_scanner_unavailable_note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    TextButton(onClick = { setScannerUnavailable(scannerUnavailable, false) }) {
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
    TextButton(onClick = { setCameraDenied(cameraDenied, false) }) {
        Text(strings.get(L.action.close))
    }
}

@Composable
private fun ScannerUnavailableMessage(strings: Localizer) {
    Text(strings.string(Res.string.ui_scanner_unavailable))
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
    setPendingPeer(pending, null)
    container.connect(peer, code, true)
}

private fun clearAndConnect(
    container: AppContainerApi,
    scope: CoroutineScope,
    pending: MutableState<PeerDescriptor?>,
    peer: PeerDescriptor,
) {
    // Failures are cleared before the launch, so the new attempt starts with no earlier failures
    // recorded.
    container.fleet.clearFailures()
    scope.launch { connectPeerAsync(container, peer, pending) }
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
        modifier = Modifier.size(22.dp).pressDim(onClick = remember(focus, container) {
            {
                // The new random name is stored before commitName runs, so the commit saves it
                // rather than the old text.
                setEdited(
                    edited,
                    DeviceName.random(PeerDescriptor.Kind.unknown, editedValue(edited)),
                )
                focus.clearFocus()
                commitName(container, edited)
            }
        }),
        tint = secondaryText,
    )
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
    // Reads the previous focus flag before line 141 overwrites it, so the name is saved only on a
    // focused-to-unfocused transition and never while simply staying unfocused.
    if (isFocused(focused) && !focusState.isFocused) {
        commitName(container, edited)
    }
    setFocused(focused, focusState.isFocused)
}

// Keeps the cut-down name only when trimming removed more than surrounding whitespace.
private fun onNameTyped(edited: MutableState<String>, typed: String) {
    val cut = DeviceName.trimmed(typed)
    // If typed is " ab " and the cut name is "ab", 2 < 2 is false, so the raw text with its spaces
    // stays in the field.
    setEdited(edited, if (cut.length < typed.trim().length) cut else typed)
}
