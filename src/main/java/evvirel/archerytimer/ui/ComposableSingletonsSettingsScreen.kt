/*
 * Holds one shared empty composable lambda and exposes it through a static getter.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable

internal val settingsEmptyContent: @Composable () -> Unit = {}

object ComposableSingletonsSettingsScreen {
    public fun getSettingsEmptyContent(): @Composable () -> Unit {
        return settingsEmptyContent
    }
}
