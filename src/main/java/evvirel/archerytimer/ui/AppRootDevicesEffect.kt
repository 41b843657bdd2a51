package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Keyed on presence, so a new link while one is already open does not push Devices again.
 */
@Composable
private fun AppRootDevicesEffect(
    route: Route,
    opened: State<OpenedLink?>,
    stack: MutableState<List<Route>>,
) = LaunchedEffect(opened.value != null) {
    if (opened.value != null && route != Route.Devices) {
        pushRoute(stack, Route.Devices)
    }
}
