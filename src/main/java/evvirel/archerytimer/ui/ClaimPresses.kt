package evvirel.archerytimer.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Marks a press inside the field as claimed, read on the next Main pass.
 */
internal suspend fun AwaitPointerEventScope.claimPresses(presses: FieldPresses) {
    // Waits in the Initial pass so the claim is set before releaseFocusOnPress sees the same press
    // in the Main pass; unconsumed presses still count.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    presses.claimed = true
}
