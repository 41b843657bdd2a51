package evvirel.archerytimer.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Releases focus on a press that no field claimed, without consuming the event.
 */
internal suspend fun AwaitPointerEventScope.releaseFocusOnPress(presses: FieldPresses, focus: FocusManager) {
    // Runs in the default Main pass, after claimPresses has had its Initial pass at this press.
    awaitFirstDown(requireUnconsumed = false)
    if (!presses.claimed) focus.clearFocus()
    // Resets for the next press, so a claim only ever covers the press that set it.
    presses.claimed = false
}
