package evvirel.archerytimer.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.stubs.AwakeStub
import evvirel.archerytimer.stubs.CameraStub
import evvirel.archerytimer.stubs.StoreStub
import evvirel.archerytimer.ui.AppTheme
import evvirel.archerytimer.ui.ArcheryTimerApp
import evvirel.archerytimer.ui.LocalPlatform
import evvirel.archerytimer.ui.RateAppDialog
import evvirel.archerytimer.ui.StoreTarget
import evvirel.archerytimer.ui.layoutDirection
import evvirel.archerytimer.ui.localization.LocalStrings
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.file.Path

/** A setting: the system property [key], else the environment variable named like it (archerytimer.a → ARCHERYTIMER_A). */
fun setting(key: String): String? =
    System.getProperty(key) ?: System.getenv(key.uppercase().replace('.', '_'))

/** The stand-ins attached by `archerytimer.stubs` (comma-separated; all of them when unset, none for "none"). */
val stubs: Set<String> = (setting("archerytimer.stubs") ?: "store,watch,camera,speaker")
    .split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

/** This machine's first address that is site-local on an interface that is up and not loopback, or null. */
fun siteLocalAddress(): InetAddress? = NetworkInterface.networkInterfaces().filter { it.isUp && !it.isLoopback }
    .flatMap { it.inetAddresses() }.filter { it.isSiteLocalAddress }.findFirst().orElse(null)

fun main() {
    // With no setting, the file is settings.properties in a .archerytimer folder under the user's
    // home.
    val file = setting("archerytimer.settings")?.let(Path::of)
        ?: Path.of(System.getProperty("user.home"), ".archerytimer", "settings.properties")
    // The address is tried in this order: an explicit setting, then the first site-local address,
    // then the local host.
    val address = setting("archerytimer.address")?.let(InetAddress::getByName) ?: siteLocalAddress() ?: InetAddress.getLocalHost()
    // The same awake object goes to both the container and the platform.
    val awake = AwakeStub()
    val container = AppContainer(file, address, stubs, awake)
    val platform = DesktopPlatform(
        awake,
        store = if ("store" in stubs) StoreStub() else null,
        camera = if ("camera" in stubs) CameraStub(setting("archerytimer.scan")) else null,
    )
    application {
        val window = rememberWindowState(width = 1000.dp, height = 720.dp)
        // Whether the rate prompt is showing; the menu sets it and the dialog clears it.
        val rating = remember { mutableStateOf(false) }
        // The key handler claims only a key-down Escape that some enabled Back handler took, so
        // every other key goes on to the app.
        Window(
            onCloseRequest = { container.close(); exitApplication() },
            state = window,
            title = "Archery Timer",
            onKeyEvent = { it.type == KeyEventType.KeyDown && it.key == Key.Escape && platform.back() },
        ) {
            // The stored language is the start value, so the first frame already has the right
            // strings.
            val language by container.settings.languageFlow.collectAsState(container.settings.language)
            // The localizer is built again only when the language changes.
            val strings = remember(language) { container.languages.localizer(language) }
            // The menu label and the F11 action both read this, so F11 leaves fullscreen when in
            // it and enters it otherwise.
            val full = window.placement == WindowPlacement.Fullscreen
            MenuBar {
                Menu(strings.get(L.general.parameters)) {
                    Item(strings.fullscreenLabel(exit = full), shortcut = KeyShortcut(Key.F11), onClick = {
                        window.placement = if (full) WindowPlacement.Floating else WindowPlacement.Fullscreen
                    })
                    if (platform.offersStore(StoreTarget.thisApp)) {
                        Item(strings.get("APP.rate_app"), onClick = { rating.value = true })
                    }
                }
            }
            Box(Modifier.fillMaxSize()) {
                ArcheryTimerApp(container, platform)
                // The rate prompt over the app, started from the menu, in the app's theme and direction.
                if (rating.value) AppTheme {
                    // The dialog sits outside ArcheryTimerApp, so it is given the platform,
                    // strings and layout direction itself.
                    val direction = layoutDirection(container.languages, language)
                    CompositionLocalProvider(LocalPlatform provides platform, LocalStrings provides strings, LocalLayoutDirection provides direction) {
                        RateAppDialog(container) { rating.value = false }
                    }
                }
            }
        }
    }
}
