package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_paste_link

/** Single-line field for a pasted link; the keyboard's Go action opens it. */
@Composable
private fun PasteLinkRow(open: (String) -> Unit, fieldPresses: FieldPresses) {
    val strings = LocalStrings.current
    val focus = LocalFocusManager.current
    // The text survives recomposition, but remember does not keep it across a configuration
    // change.
    var text by remember { mutableStateOf("") }

    // Whitespace-only input is ignored; only the trimmed link is passed to open, and the field
    // keeps its text afterwards.
    fun submit() {
        val link = text.trim()
        if (link.isEmpty()) return
        // Focus is dropped before open is called, so editing ends and the keyboard can close even
        // if open moves to another screen.
        focus.clearFocus()
        open(link)
    }

    FormRow {
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(
                onGo = { submit() }),
            singleLine = true,
            cursorBrush = SolidColor(accent),
            modifier = Modifier.fillMaxWidth()
                .claimsPresses(fieldPresses),
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // placeholder while nothing has been entered
                    if (text.isEmpty()) Text(
                        strings.string(Res.string.ui_paste_link),
                        style = MaterialTheme.typography.bodyLarge,
                        color = secondaryText.copy(alpha = 0.6f),
                        maxLines = 1)
                    // The field is drawn after the placeholder, so it sits on top inside the Box.
                    // decorationBox must call field() for the input to appear at all.
                    field()
                }
            })
    }
}

/** Opens the remote screen: a full button when prominent, otherwise a form row in a card. */
@Composable
private fun OpenRemoteButton(prominent: Boolean, open: () -> Unit) {
    val strings = LocalStrings.current
    if (prominent) {
        Button(onClick = open) {
            // The icon has no content description because the label next to it names the action.
            Icon(AppIcons.remote, contentDescription = null,
                modifier = Modifier.size(20.dp))
            Text(strings["APP.open_remote"],
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleMedium)
        }
    } else {
        SectionCard {
            FormRow(onClick = open, icon = {
                Icon(AppIcons.remote, contentDescription = null, tint = accent)
            }) {
                RowTitle(strings["APP.open_remote"], accent)
            }
        }
    }
}

/** Peer row: the peer kind as icon, tinted by failure while the peer is lost. */
@Composable
private fun MemberRow(member: MemberUi, isLost: Boolean) {
    // The peer's name carries the meaning here, so the kind icon stays decorative.
    FormRow(icon = {
        Icon(AppIcons.kind(member.peer.kind), contentDescription = null,
            tint = if (isLost) failure else secondaryText)
    }) {
        Text(member.peer.name)
    }
}
