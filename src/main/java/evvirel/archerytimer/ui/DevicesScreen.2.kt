package evvirel.archerytimer.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.localization.LocalStrings

@Composable
private fun Spinner(size: Dp = 18.dp) {
    CircularProgressIndicator(
        modifier = Modifier.size(size),
        color = secondaryText,
        strokeWidth = 2.dp,
    )
}

// Marks each press on a field so the screen-level handler leaves the focus alone.
private fun Modifier.claimsPresses(presses: FieldPresses): Modifier =
    this.pointerInput(presses) {
        awaitEachGesture {
            // Consumed presses still count, because the text field itself consumes its own down
            // event.
            awaitFirstDown(requireUnconsumed = false)
            presses.claimed = true
        }
    }

@Composable
private fun Modifier.releasesFocusOnPress(presses: FieldPresses): Modifier {
    val focus = LocalFocusManager.current
    // Keeping the handler stable across recompositions stops pointerInput restarting and dropping
    // a gesture in progress.
    val handler = remember(presses, focus) {
        PointerInputEventHandler { ->
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                // A press that no field claimed drops the focus.
                if (presses.claimed) {
                    // A claim covers one press only, so the next press outside a field starts
                    // unclaimed again.
                    presses.claimed = false
                } else {
                    focus.clearFocus()
                }
            }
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
        nameSectionBody(strings, focus, container, edited, fieldPresses, focused, this)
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
        shareSectionBody(host, canShare, sharing, strings, container, remotes, failure, this)
    }
    SectionFooter(
        strings.get(
            if (canShare.value) {
                L.app.share_this_timer_note
            } else {
                L.app.name_required
            },
        ),
        color = if (canShare.value) secondaryText else caution,
    )
    val shown = code.value
    val link = container.pairingLink.collectAsState()
    // The link card shows only while sharing and once a pairing code exists.
    if (sharing.value && shown != null) {
        Spacer(modifier = Modifier.height(32.dp))
        SectionCard {
            shareLinkBody(host, shown, link, strings, this)
        }
        SectionFooter(strings.get(L.app.pairing_code_note))
    }
}

@Composable
private fun PasteLinkRow(open: (String) -> Unit, fieldPresses: FieldPresses) {
    val strings = LocalStrings.current
    val focus = LocalFocusManager.current
    val text = remember { mutableStateOf("") }
    FormRow(
        icon = { pasteLinkRowLabel() },
        trailing = { pasteLinkRowStart(open, focus, text, strings, this) },
    ) {
        pasteLinkRowEnd(
            open,
            focus,
            fieldPresses,
            text,
            strings,
            this,
        )
    }
}
