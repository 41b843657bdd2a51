/*
 * When Remote is showing but the fleet is empty, removes every Remote entry from the stack and
 * keeps the rest in order.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState

internal suspend fun fleetEffect(
    route: Route,
    fleet: FleetUi,
    stack: MutableState<List<Route>>,
) {
    if (route == Route.Remote && fleet.isEmpty) {
        stack.value = stack.value.filter { it != Route.Remote }
    }
}
