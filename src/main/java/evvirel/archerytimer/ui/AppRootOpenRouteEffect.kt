/*
 * Calls the host's matching opener for the Timer or Remote route; any other route does nothing.
 */
package evvirel.archerytimer.ui

internal suspend fun hostEffect(route: Route, host: LocalTimerHost) {
    when (route) {
        Route.Timer -> host.openLocalTimer()
        Route.Remote -> host.openRemote()
        else -> Unit
    }
}
