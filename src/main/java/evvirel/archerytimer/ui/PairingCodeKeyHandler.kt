/*
 * Turns hardware key events into edits of the shared code state, returning true when the event was
 * handled so it is not passed on.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

// Handles key-down events: digits are appended, Backspace/Delete removes the last one.
internal class PairingCodeKeyHandler(
    private val connect: (String) -> Unit,
    private val code: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are ignored, so each press edits only once.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        // Keys that produce no character give a non-digit char here and fall through to the key
        // checks.
        val digit = event.utf16CodePoint.toChar()
        return when {
            digit.isDigit() -> {
                typeDigit(connect, code, digit)
                true
            }

            event.key == Key.Backspace || event.key == Key.Delete -> {
                deleteDigit(code)
                true
            }

            else -> false
        }
    }
}
