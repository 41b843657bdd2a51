package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState

/**
 * An opened link brings Devices forward, unless it is already showing.
 */
internal suspend fun openedEffect(
    route: Route,
    opened: OpenedLink?,
    stack: MutableState<List<Route>>,
) {
    if (opened != null && route != Route.Devices) {
        pushRoute(stack, Route.Devices)
    }
}
