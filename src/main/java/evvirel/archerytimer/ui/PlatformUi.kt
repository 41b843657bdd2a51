@file:JvmName("PlatformUiKt")

package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The seams common code can't express. Everything platform-specific
 * lives behind this small contract, so the screens themselves stay common.
 */
interface PlatformUi {

    /** Hold the screen on while [enabled]. */
    @Composable
    fun KeepScreenOn(enabled: Boolean)

    /** Intercept the system Back gesture / button while [enabled] and
     *  route it to [onBack]. */
    @Composable
    fun BackHandler(enabled: Boolean, onBack: () -> Unit)

    /** Request the notification permission when [enabled] and call
     *  [onResult] afterwards. */
    @Composable
    fun NotificationPermissionRequest(enabled: Boolean, onResult: () -> Unit)

    /** `true` when the host asks for reduced motion; the mesh drift
     *  reads it. */
    @Composable
    fun animationsOff(): Boolean

    /** App version label. */
    val versionLabel: String

    /** This platform's marketplace name for the install-link label.
     *  Empty by default. */
    val storeName: String
        get() = ""

    /** Open this platform's marketplace listing for [target].
     *  A no-op by default. */
    fun openStore(target: StoreTarget) { }

    /** Whether [openStore] does anything here for [target]. */
    fun offersStore(target: StoreTarget): Boolean = false

    /** Whether this platform can paste links. */
    val pastesLinks: Boolean
        get() = false

    /** This platform's code scanner, or null where there is none. */
    val codeScanner: CodeScanner?
        get() = null
}

/** Provided by each platform's entry point. Reading it unprovided fails
 *  fast. */
val LocalPlatform: ProvidableCompositionLocal<PlatformUi> = staticCompositionLocalOf<PlatformUi> {
    // A missing provider throws at first read instead of returning a silent default.
    error("no PlatformUi provided")
}
