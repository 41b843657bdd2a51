package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Keyed on emptiness, not the fleet itself, so fleet changes that keep it non-empty never relaunch
 * this check.
 */
@Composable
private fun AppRootRemoteFleetEffect(
    route: Route,
    fleet: FleetUi,
    stack: MutableState<List<Route>>,
) = LaunchedEffect(route, fleet.isEmpty()) {
    if (route == Route.Remote && fleet.isEmpty()) {
        stack.value = stack.value.filter { it != Route.Remote }
    }
}
