package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * When the timer starts running, the stack resets to Timer unless Remote is stacked, which is left
 * alone.
 */
@Composable
private fun AppRootTimerWhileRunningEffect(
    state: State<LocalTimerHost.State>,
    stack: MutableState<List<Route>>,
) = LaunchedEffect(state.value.isRunning) {
    if (state.value.isRunning && (Route.Remote !in stack.value)) {
        stack.value = listOf(Route.Timer)
    }
}
