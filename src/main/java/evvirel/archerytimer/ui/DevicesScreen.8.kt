package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.localization.Localizer

// Row of the device name section: a label and an inline, right-aligned name field.
@Composable
private fun ColumnScope.nameSectionRow(
    strings: Localizer,
    focus: FocusManager,
    fieldPresses: FieldPresses,
    container: AppContainerApi,
    edited: MutableState<String>,
    focused: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label is kept to one line, with 12dp between it and the field.
        Text(
            strings[L.app.this_device],
            modifier = Modifier.padding(end = 12.dp),
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
        )
        // weight(1f) gives the field all the width the label leaves, and the end alignment keeps
        // the name against the right edge. singleLine with ImeAction.Done gives one Done key,
        // routed to focusAction.
        BasicTextField(
            value = edited.value,
            onValueChange = { textChange(edited, it) },
            modifier = Modifier
                .weight(1f)
                .claimsPresses(fieldPresses)
                .onFocusChanged { focusChange(focused, container, edited, it) },
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = SecondaryText,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = { focusAction(focus, this) },
            ),
            singleLine = true,
            cursorBrush = SolidColor(Accent),
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // While nothing is typed, the system device name is shown as a hint.
                    if (edited.value.isEmpty()) {
                        // The hint uses the field's text style at reduced alpha, so it matches
                        // typed text in size but reads as a placeholder.
                        Text(
                            container.systemDeviceName,
                            color = SecondaryText.copy(alpha = 0.6f),
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    // The field is drawn after the hint so it sits on top of it in the Box,
                    // keeping the cursor and taps on the field; both are aligned to the end, so
                    // the hint lines up with typed text.
                    field()
                }
            },
        )
    }
}
