package evvirel.archerytimer.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Composable-lambda cache for NoWifiHelp.
 *
 * Cache holding 1 composable that captures nothing.
 */
@Suppress("RemoveExplicitTypeArguments")
public object ComposableSingletonsNoWifiHelp {


    /**
     * `{ androidx.compose.material3.Icon(…, tint = evvirel.archerytimer.ui.accent) }` — Composable lambda, no captures.
     */
    internal val wifiIcon: @Composable () -> Unit = @Composable {
        // Decorative icon with a null description; the help text next to it has to convey the
        // no-Wi-Fi meaning.
        Icon(imageVector = AppIcons.wifi, contentDescription = null, tint = Accent)
    }

}
