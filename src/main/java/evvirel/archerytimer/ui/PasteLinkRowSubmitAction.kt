/*
 * Wraps pasteLinkRowSubmit with its opener, focus manager and text state into a callback that
 * takes no arguments.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal fun pasteLinkRowSubmitAction(open: (String) -> Unit, focus: FocusManager, text: MutableState<String>): () -> Unit {
    return { pasteLinkRowSubmit(open, focus, text) }
}
