package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Fires when remote control turns off; if Remote is still stacked, the stack collapses to just
 * Timer.
 */
@Composable
private fun AppRootTimerOnRemoteEffect(
    remoteControlling: State<Boolean>,
    stack: MutableState<List<Route>>,
) = LaunchedEffect(remoteControlling.value) {
    if (!remoteControlling.value && Route.Remote in stack.value) {
        stack.value = listOf(Route.Timer)
    }
}
