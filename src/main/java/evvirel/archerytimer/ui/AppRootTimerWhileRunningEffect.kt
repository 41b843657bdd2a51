/*
 * While the timer is running, the stack resets to Timer alone unless Remote is somewhere in it.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState

internal suspend fun stateEffect(
    state: LocalTimerHost.State,
    stack: MutableState<List<Route>>,
) {
    if (state.isRunning && (Route.Remote !in stack.value)) {
        stack.value = listOf(Route.Timer)
    }
}
