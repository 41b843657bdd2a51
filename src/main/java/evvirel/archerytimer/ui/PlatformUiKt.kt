@file:JvmName("PlatformUiKt")

package evvirel.archerytimer.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Provided by each platform's entry point. Reading it unprovided fails
 *  fast. */
val LocalPlatform: ProvidableCompositionLocal<PlatformUi> = staticCompositionLocalOf<PlatformUi> {
    // A missing provider throws at first read instead of returning a silent default.
    error("no PlatformUi provided")
}
