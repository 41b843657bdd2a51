@file:JvmName("LocalizerKt")

package evvirel.archerytimer.ui.localization

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: reading it without a provided Localizer throws, and a new value recomposes the
 * whole subtree below.
 */
val LocalStrings: ProvidableCompositionLocal<Localizer> =
    staticCompositionLocalOf<Localizer> { error("no Localizer provided") }
