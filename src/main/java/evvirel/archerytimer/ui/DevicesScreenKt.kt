package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.localization.Localizer
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_paste_link_connect

// This file holds part of the device screen's top-level code: the share section
// with its QR code and link text, and the paste-link row with its button.

/**
 * Body of the share card: the selectable link text with a QR panel beside it
 * while a link is available, followed by a row that regenerates the code.
 */
@Composable
private fun ColumnScope.shareSection(
    host: LocalTimerHost,
    shown: String,
    linkState: State<String?>,
    strings: Localizer,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the link text only the width left after the fixed-width QR panel, so a
        // long link wraps instead of pushing the panel out of the row. With no link, the text
        // fills the whole row.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            Text(text = shown)
        }
        // QR panel, only if link is available
        val link = linkState.value
        // The check is on a local copy because a State's value can't be smart-cast to non-null.
        if (link != null) {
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
                QrCode(link, modifier = qrModifier, contentDescription = strings.get(L.app.scan_with_camera))
                Text(
                    text = strings.get(L.app.scan_with_camera),
                    modifier = Modifier.padding(top = 6.dp),
                    color = secondaryText,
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
        leading = { Text(text = "\u21BB", color = accent) },
    ) {
        Text(
            text = strings.get(L.app.regenerate_code),
            color = accent,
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
    // Focus is cleared before open runs.
    fun connect() {
        focus.clearFocus()
        open(textState.value)
    }
    // Whitespace-only input keeps the button disabled, but open gets the text untrimmed.
    TextButton(
        onClick = ::connect,
        enabled = textState.value.isNotBlank(),
    ) {
        // This colour test repeats the enabled condition. Change both together, or the label
        // colour won't match the button state.
        Text(
            text = strings.string(Res.string.ui_paste_link_connect),
            color = if (textState.value.isNotBlank()) accent else secondaryText,
        )
    }
}
