package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Relaunches only when the route changes, so recomposition on the same route never reopens
 * anything.
 */
@Composable
private fun AppRootOpenRouteEffect(route: Route, host: LocalTimerHost) =
    LaunchedEffect(route) {
        when (route) {
            Route.Timer -> host.openLocalTimer()
            Route.Remote -> host.openRemote()
            else -> Unit
        }
    }
