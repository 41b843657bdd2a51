package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Composable-lambda cache for DevicesScreen.
 *
 * Cache holding 8 composables that capture nothing.
 */
@Suppress("RemoveExplicitTypeArguments")
public object ComposableSingletonsDevicesScreen {


    /**
     * { } — Composable lambda, no captures.
     */
    internal val emptyThumb: @Composable () -> Unit = {

    }

    /**
     * `{ androidx.compose.material3.Icon(…, tint = evvirel.archerytimer.ui.accent) }` — Composable lambda, no captures.
     */
    internal val qrScanIcon: @Composable () -> Unit = @Composable {
        // Decorative icon: contentDescription is null so accessibility services skip it, and the
        // surrounding control must carry the label.
        Icon(imageVector = AppIcons.qrScan, contentDescription = null, tint = Accent)
    }

    /**
     * `{ androidx.compose.material3.Icon(…, tint = evvirel.archerytimer.ui.accent) }` — Composable lambda, no captures.
     */
    internal val devicesIcon: @Composable () -> Unit = @Composable {
        // Uses the accent tint, which marks this icon as an active item, while the off state below
        // uses secondaryText.
        Icon(imageVector = AppIcons.devices, contentDescription = null, tint = Accent)
    }

    /**
     * `{ Spinner() }` — Composable lambda, no captures.
     */
    internal val rowSpinner: @Composable RowScope.() -> Unit = {
        Spinner()
    }

    /**
     * `{ androidx.compose.material3.Icon(…, tint = evvirel.archerytimer.ui.secondaryText) }` — Composable lambda, no captures.
     */
    internal val devicesOffIcon: @Composable () -> Unit = @Composable {
        // Tinted with secondaryText rather than accent so the no-device state reads as inactive
        // beside the other icons.
        Icon(imageVector = AppIcons.devicesOff, contentDescription = null, tint = SecondaryText)
    }

    /**
     * `{ androidx.compose.material3.Icon(…, tint = evvirel.archerytimer.ui.accent) }` — Composable lambda, no captures.
     */
    internal val restartIcon: @Composable () -> Unit = @Composable {
        // Decorative like the others: a null description means the enclosing button text must say
        // what restarting does.
        Icon(imageVector = AppIcons.restart, contentDescription = null, tint = Accent)
    }

    /**
     * `{ androidx.compose.material3.Icon(…, tint = evvirel.archerytimer.ui.secondaryText) }` — Composable lambda, no captures.
     */
    internal val linkIcon: @Composable () -> Unit = @Composable {
        // Link icon in secondaryText; it stays muted, unlike the accent-tinted remote icon below.
        Icon(imageVector = AppIcons.link, contentDescription = null, tint = SecondaryText)
    }

    /**
     * `{ androidx.compose.material3.Icon(…, tint = evvirel.archerytimer.ui.accent) }` — Composable lambda, no captures.
     */
    internal val remoteIcon: @Composable () -> Unit = @Composable {
        // Captures nothing, so one instance is shared by every caller and never forces
        // recomposition by changing identity.
        Icon(imageVector = AppIcons.remote, contentDescription = null, tint = Accent)
    }

}
