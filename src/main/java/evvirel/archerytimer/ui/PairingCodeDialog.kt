package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import evvirel.archerytimer.domain.sync.PairingCode
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.LocalStrings
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_delete_digit

/// Dialog for entering a peer's 4-digit pairing code. A rounded card with a header (close button, title, peer name),
/// four code boxes, a "Let's Go" button and a numeric keypad. Digits come from the keypad or from hardware keys; the
/// code is submitted as soon as the fourth digit makes it valid.
@Composable
fun PairingCodeDialog(
    peer: PeerDescriptor,
    connect: (String) -> Unit,
    cancel: () -> Unit,
) {
    val strings = LocalStrings.current
    val codeState = remember { mutableStateOf("") }
    val code by codeState
    // Focused on the dialog card so hardware key presses reach onKeyEvent.
    val focus = remember { FocusRequester() }
    LocalPlatform.current.BackHandler(true, cancel)

    Dialog(
        onDismissRequest = cancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val shape = RoundedCornerShape(28.dp)
        Surface(
            modifier =
                Modifier
                    .padding(16.dp)
                    .widthIn(max = 640.dp)
                    .focusRequester(focus)
                    .focusable()
                    // Digits from the keyboard are typed, Backspace and Delete remove the last one.
                    .onKeyEvent(remember(connect) { PairingCodeKeyHandler(connect, codeState) }),
            shape = shape,
            color = PageBackground,
        ) {
            // Focus is requested once after the card enters composition; the focusRequester must
            // already be attached by the modifier above, or requestFocus has nothing to target.
            LaunchedEffect(Unit) { requestPairingFocus(focus) }
            // On a short, wide dialog the header and keypad sit side by side; otherwise they are stacked vertically.
            BoxWithConstraints(Modifier.padding(24.dp)) {
                // Example: a landscape phone dialog of 400.dp by 700.dp is wide (400 < 520 and 700
                // > 480); a portrait one of 700.dp by 360.dp is stacked.
                val wide = maxHeight < 520.dp && maxWidth > 480.dp
                // The header is a lambda so the same content is placed in either layout without
                // duplicating it; it reads code, so both layouts update as digits change.
                val header: @Composable () -> Unit = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The close button sits at the start; the title keeps a 72.dp side inset so it stays centered
                        // without overlapping the button.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                        ) {
                            TextButton(
                                onClick = cancel,
                                modifier = Modifier.align(Alignment.CenterStart),
                            ) {
                                Text(strings.get("ALERT.close"), color = Accent, style = MaterialTheme.typography.bodyLarge)
                            }
                            Text(
                                text = strings.get("APP.control_other_device"),
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp),
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(AppIcons.kind(peer.kind), null, tint = Accent, modifier = Modifier.size(20.dp))
                            Text(peer.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 8.dp))
                        }
                        Text(
                            strings.get("APP.enter_code"),
                            color = SecondaryText,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                        )
                        CodeBoxes(code = code)
                        // Enabled only once the code is valid.
                        val valid = PairingCode.isValid(code)
                        // This button resubmits the current code; with a valid code type has
                        // already called connect once, so a tap calls it again.
                        Button(
                            onClick = { connect(code) },
                            enabled = valid,
                            shape = CircleShape,
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = Accent,
                                    contentColor = Color.White,
                                    disabledContainerColor = Color.White.copy(alpha = 0.12f),
                                    disabledContentColor = Color.White.copy(alpha = 0.3f),
                                ),
                            contentPadding = PaddingValues(horizontal = 28.dp),
                            modifier = Modifier.padding(top = 24.dp).height(50.dp),
                        ) {
                            Text(text = strings.get("ALERT.lets_go"), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }

                if (wide) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The header takes all width left after the 24.dp spacer and the fixed
                        // 260.dp keypad.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { header() }
                        Spacer(Modifier.width(24.dp))
                        Keypad(
                            type = remember(connect) { TypeDigitAction(connect, codeState) },
                            delete = remember { DeleteDigitAction(codeState) },
                            modifier = Modifier.width(260.dp),
                        )
                    }
                } else {
                    // Scroll the whole stack if it ever exceeds the dialog height.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        header()
                        Spacer(Modifier.height(20.dp))
                        // The stacked keypad is 20.dp wider than the side-by-side one, since it
                        // does not share the row with the header.
                        Keypad(
                            type = remember(connect) { TypeDigitAction(connect, codeState) },
                            delete = remember { DeleteDigitAction(codeState) },
                            modifier = Modifier.width(280.dp),
                        )
                    }
                }
            }
        }
    }
}

/// Four code boxes; the first empty one is outlined to show where the next digit goes.
@Composable
private fun CodeBoxes(code: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        for (index in 0 until 4) {
            val boxShape = RoundedCornerShape(12.dp)
            Box(
                modifier =
                    Modifier
                        .size(width = 54.dp, height = 68.dp)
                        .background(Color.White.copy(alpha = 0.17f), boxShape)
                        .border(2.dp, if (index == code.length) Accent else Color.Transparent, boxShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = code.getOrNull(index)?.toString() ?: "",
                    color = Color.White,
                    style = roundedStyle(FontWeight.Bold, 34.sp),
                )
            }
        }
    }
}

/// The numeric keypad: 1-9, then 0 and delete.
@Composable
private fun Keypad(
    type: (Char) -> Unit,
    delete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = LocalStrings.current
    val rows = listOf("123", "456", "789")
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (rowDigits in rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (digit in rowDigits) {
                    Key(
                        modifier = Modifier.weight(1f),
                        onClick = remember(type, digit) { { type(digit) } },
                    ) { KeyLabel(digit) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty weighted spacer fills the first column so 0 sits under 8 and delete under
            // 9.
            Spacer(Modifier.weight(1f))
            Key(Modifier.weight(1f), onClick = remember(type) { { type('0') } }, content = ComposableSingletonsPairingCodeDialog.zeroKeyLabel)
            Key(
                modifier =
                    Modifier.weight(1f).semantics {
                        // The delete icon has no description of its own, so the key carries one
                        // for accessibility services.
                        contentDescription = strings.string(Res.string.ui_delete_digit)
                    },
                onClick = delete,
                filled = false,
                content = ComposableSingletonsPairingCodeDialog.backspaceIcon,
            )
        }
    }
}

/// A digit on a filled keypad key.
@Composable
internal fun KeyLabel(digit: Char) {
    Text(text = digit.toString(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Normal)
}

/// A keypad key: filled (digit keys) or clear (the delete key).
@Composable
private fun Key(
    modifier: Modifier,
    onClick: () -> Unit,
    filled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val keyShape = RoundedCornerShape(14.dp)
    Box(
        modifier =
            modifier
                .height(56.dp)
                .clip(keyShape)
                .background(if (filled) Color(0xFF3A3A3C) else Color.Transparent, keyShape)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/// Append a digit (up to four); connect the instant the code becomes valid.
internal fun typeDigit(connect: (String) -> Unit, code: MutableState<String>, digit: Char) {
    // Only ASCII digits count, and extra digits are ignored once four are held, so a fifth key
    // press never grows the code past the four boxes.
    if (digit !in '0'..'9' || code.value.length >= 4) return
    code.value += digit
    // Connect fires here, not on every recomposition; pressing a digit after a rejected or
    // still-open connect does nothing because the length guard returns first.
    if (PairingCode.isValid(code.value)) connect(code.value)
}

/// Remove the last digit.
internal fun deleteDigit(code: MutableState<String>) {
    code.value = code.value.dropLast(1)
}
