/*
 * Once remote control ends while Remote sits anywhere in the stack, the stack resets to Timer
 * alone.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState

internal suspend fun remoteEffect(
    remoteControlling: Boolean,
    stack: MutableState<List<Route>>,
) {
    if (!remoteControlling && Route.Remote in stack.value) {
        stack.value = listOf(Route.Timer)
    }
}
