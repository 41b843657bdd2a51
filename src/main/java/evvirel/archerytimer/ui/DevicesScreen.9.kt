package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.ui.localization.Localizer
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_shared_remotes

/**
 * Display-name section content. Shows the committed name; the edit action
 * opens an inline editor, ✓ saves the edited name and ✗ discards it.
 */
@Composable
private fun nameSectionContent(
    strings: Localizer,
    focus: FocusManager,
    fieldPresses: FieldPresses,
    container: AppContainerApi,
    edited: MutableState<String>,
    focused: MutableState<Boolean>,
    sectionCard: ColumnScope
) {
    FormRow(
        field = {
            val isEditing by container.isEditingDeviceName.collectAsState()
            if (isEditing) {
            // Passing null discards the edit; the committed name stays.
            IconButton(onClick = { container.rename(null) }) {
                Icon(Icons.Filled.Close, null, tint = warn)
            }
            // Saves the edited text as the new name.
            IconButton(onClick = { container.rename(edited.value) }) {
                Icon(Icons.Filled.Check, null, tint = accent)
            }
            } else IconButton(onClick = {
                edited.value = container.deviceName
                container.isEditingDeviceName.value = true
                container.hapticTap()
            }) { Icon(Icons.Filled.Edit, null, tint = Color.White) }
        },
        action = {
            val isEditing by container.isEditingDeviceName.collectAsState()
            if (isEditing) {
            // Inline editor replacing the display name while editing.
            val deviceNameFont = roundedStyle(FontWeight.Bold, 20.sp)
            // The placeholder text comes from the device-name example in the config field
            // examples.
            val examplePlaceholder = strings.get(key(L.field_by_example().config, "device_name"))
            // Any value containing a newline is rejected whole, so pasted multi-line text is
            // dropped rather than trimmed; Enter saves through onLinebreak instead.
            BasicTextField(
                value = edited.value,
                onValueChange = { v -> if (v.count { it == '\n' } < 1) edited.value = v },
                singleLine = true,
                textStyle = deviceNameFont.copy(color = Color.White),
                cursorBrush = remember { SolidColor(accent) },
                onLinebreak = { container.rename(edited.value) },
                showKeyboard = focused.value,
                keyboardMode = LongPressSymbolMode.SYMBOL,
                modifier = Modifier.fillMaxWidth().sectionInsetLegacy(end = 72.dp).onFocusChanged { fs ->
                    focused.value = fs.isFocused
                    // Edit mode follows focus, so losing focus leaves edit mode without calling
                    // rename.
                    container.isEditingDeviceName.value = fs.isFocused
                }.focusRequester(fieldPresses.tabDevice),
                decorationBox = { field ->
                    Box(contentAlignment = Alignment.Center) {
                        // The placeholder shows only while the text is empty and is drawn before
                        // field(), so the cursor and typed text sit above it.
                        if (edited.value.isEmpty()) Text(
                            examplePlaceholder,
                            color = Color.White.copy(alpha = 0.3f),
                            style = deviceNameFont,
                            textAlign = TextAlign.Center
                        )
                        field()
                    }
                }
            )
            } else DisplayNameText(container)
        })
}

/**
 * Share toggle of the share row; enabled only while sharing is possible.
 */
@Composable
private fun shareSwitchRow(host: LocalTimerHost, sharing: State<Boolean>, canShare: State<Boolean>, rowScope: RowScope) {
    // The callback is remembered per host, so recomposition reuses it until the host changes.
    Switch(
        checked = sharing.value,
        onCheckedChange = remember(host) { { on: Boolean -> host.setSharing(on) } },
        thumbContent = {},
        enabled = canShare.value,
        colors = iosSwitchColors())
}

/**
 * Title and remote-count subtitle of the share row.
 */
@Composable
private fun shareSectionFields(
    strings: Localizer,
    container: AppContainerApi,
    canShare: State<Boolean>,
    sharing: State<Boolean>,
    remotes: State<Int>,
    columnScope: ColumnScope
) {
    // The title is dimmed when sharing is not possible, matching the disabled switch.
    RowTitle(
        text = strings.get(L.app.share_this_timer),
        color = if (canShare.value) Color.White else secondaryText)
    // The subtitle appears only while sharing with at least one remote; the count picks the plural
    // form and is also passed as an argument with the device name.
    if (sharing.value && remotes.value > 0) Text(
        strings.plural(
            Res.plurals.ui_shared_remotes,
            remotes.value,
            container.deviceName,
            remotes.value),
        color = secondaryText,
        fontSize = 12.sp,
        lineHeight = 16.sp)
}

/**
 * Share row with an optional sync failure note below it.
 */
@Composable
private fun shareSectionContent(
    host: LocalTimerHost,
    canShare: State<Boolean>,
    sharing: State<Boolean>,
    strings: Localizer,
    container: AppContainerApi,
    remotes: State<Int>,
    failure: State<SyncError?>
) {
    // The whole row toggles sharing when tapped, but the action is shown only while sharing is
    // possible.
    FormRow(
        onAction = remember(host) { { host.toggleSharing() } },
        showAction = canShare.value,
        field = { shareSwitchRow(host, sharing, canShare, this) },
        action = { shareSectionFields(strings, container, canShare, sharing, remotes, this) },
    )
    // The divider and failure note are added only when an error is present.
    failure.value?.let {
        RowDivider()
        SyncFailureNote(it)
    }
}

// Large, centered, widely spaced text shown in the share section.
@Composable
private fun shareShownText(shown: String) {
    Text(
        shown,
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = roundedStyle(FontWeight.Bold, 42.sp).copy(letterSpacing = 6.sp))
}

/**
 * Reset title in the accent colour.
 */
@Composable
private fun ShareResetRow(strings: Localizer) {
    RowTitle(
        text = strings.get(L.general.reset),
        color = accent)
}
