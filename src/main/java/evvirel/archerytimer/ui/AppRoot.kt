package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import evvirel.archerytimer.ui.localization.Languages
import evvirel.archerytimer.ui.localization.LocalStrings

/**
 * Entry point of the UI: provides the host [PlatformUi] through [LocalPlatform]
 * and renders [AppRoot].
 */
@Composable
fun ArcheryTimerApp(
    container: AppContainerApi,
    platform: PlatformUi,
) {
    CompositionLocalProvider(LocalPlatform provides platform) {
        AppRoot(container)
    }
}

/**
 * The app's top-level orchestration scaffold: the theme wrapper, the screen-routing
 * back stack, the host↔UI navigation effects, the keep-screen-on flag, the
 * notification-permission request, and the screen dispatch.
 */
@Composable
private fun AppRoot(container: AppContainerApi) {
    val platform = LocalPlatform.current
    // Provide the localized strings (with the resolved layout direction) for the whole app.
    val language by container.settings.languageFlow.collectAsState(initial = container.settings.language)
    val strings = remember(language) { container.languages.localizer(language) }
    val host = container.host
    KeepScreenOnFlag(container)
    NotificationPermissionRequest(container)
    AppTheme {
        CompositionLocalProvider(
            LocalStrings provides strings,
            // Default app language (null): keep the inherited layout direction. An explicit
            // RTL language forces Rtl; any other explicit language forces Ltr.
            LocalLayoutDirection provides layoutDirection(container.languages, language),
        ) {
            // The timer is the start screen; the Watch screen needs a companion link. The
            // back stack drives both the rendered screen and the system Back key.
            val stack = remember { mutableStateOf(listOf(Route.Timer)) }
            fun push(next: Route) = pushRoute(stack, next)
            fun pop() {
                // The stack is never popped below one entry, so the last() call below always has a
                // route to read.
                if (stack.value.size > 1) stack.value = stack.value.dropLast(1)
            }
            val route = stack.value.last()
            val fleet = rememberFleetUi(container.fleet)
            val state by host.state.collectAsState()
            val remoteControlling by host.isRemoteControlling.collectAsState()
            val isFleetEmpty = fleet.isEmpty
            // Navigation effects driven by fleet, host and timer state changes.
            LaunchedEffect(route, isFleetEmpty) { fleetEffect(route, fleet, stack) }
            LaunchedEffect(route) { hostEffect(route, host) }
            LaunchedEffect(remoteControlling) { remoteEffect(remoteControlling, stack) }
            val isRunning = state.isRunning
            // Keyed only on the running flag, so the effect runs when the timer starts or stops
            // and not on every other state change. It receives the state snapshot from that
            // moment.
            LaunchedEffect(isRunning) { stateEffect(state, stack) }
            // React to an opened link regardless of which screen is current.
            val opened by container.openedLink.collectAsState()
            // Keyed only on the opened link, so a new link is handled once even if the route
            // changes later.
            LaunchedEffect(opened) { openedEffect(route, opened, stack) }
            // The backstack drives the rendered screen; intercept the system Back key so Back
            // surfaces the previous screen (a no-op at the start screen).
            val canGoBack = stack.value.size > 1
            // The handler is off when only one screen is on the stack, so Back at the start screen
            // passes through to the platform.
            platform.BackHandler(canGoBack) { pop() }
            when (route) {
                Route.Timer ->
                    TimerScreen(
                        container = container,
                        onOpenDevices = { push(Route.Devices) },
                        onOpenSettings = { push(Route.Settings) },
                        onOpenWatch = { push(Route.Watch) },
                    )
                Route.Devices ->
                    DevicesScreen(
                        container = container,
                        fleet = fleet,
                        openRemote = { push(Route.Remote) },
                        close = { pop() },
                    )
                Route.Remote ->
                    RemoteScreen(
                        container = container,
                        fleet = fleet,
                        openDevices = {
                            if (Route.Devices !in stack.value) push(Route.Devices) else pop()
                        },
                        openSettings = { push(Route.Settings) },
                        stopDriving = {
                            container.stopDriving()
                            stack.value = listOf(Route.Timer)
                        },
                    )
                Route.Settings -> SettingsScreen(container = container, close = { pop() })
                // Without a companion nothing is drawn here, and the stack still shows Watch until
                // Back pops it.
                Route.Watch -> container.companion?.let { WatchScreen(it) { pop() } }
            }
        }
    }
}

/** The app's layout direction in [language] (null for the system's), for whatever is drawn over the app too. */
@Composable
fun layoutDirection(languages: Languages, language: String?): LayoutDirection = when {
    // With the default language, the layout direction inherited from the system is
    // kept.
    language == null -> LocalLayoutDirection.current
    languages.isRightToLeft(language) -> LayoutDirection.Rtl
    else -> LayoutDirection.Ltr
}

/**
 * Collects the host's keep-screen-on state and hands it to the
 * [PlatformUi.KeepScreenOn] capability.
 */
@Composable
private fun KeepScreenOnFlag(container: AppContainerApi) {
    val keepScreenOn by container.host.keepScreenOn.collectAsState()
    LocalPlatform.current.KeepScreenOn(keepScreenOn)
}

/**
 * Hands the host's notification-permission wish to the
 * [PlatformUi.NotificationPermissionRequest] capability; the host is told through
 * [LocalTimerHost.notificationPermissionAsked], remembered per host so the
 * callback stays stable.
 */
@Composable
private fun NotificationPermissionRequest(container: AppContainerApi) {
    val host = container.host
    val wanted by host.notificationPermissionWanted.collectAsState()
    val platform = LocalPlatform.current
    // Remembered per host, so the platform gets the same callback on every recomposition until the
    // host changes.
    val onAsked = remember(host) { host::notificationPermissionAsked }
    platform.NotificationPermissionRequest(wanted, onAsked)
}

/**
 * Pushing a route first removes any earlier copy, so each route appears at most once and
 * re-opening one moves it to the top. Example: [Timer, Devices, Remote] plus Devices gives
 * [Timer, Remote, Devices].
 */
internal fun pushRoute(stack: MutableState<List<Route>>, next: Route) {
    stack.value = stack.value.filter { it != next } + next
}
