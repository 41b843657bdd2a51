/*
 * Keeps three composable lambdas as single shared values: a small centered progress spinner and
 * two accent-tinted icons. A getter on one object returns each of them unchanged.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The spinner is 20 dp with a 2 dp stroke and aligns itself horizontally, so it only works inside
 * a Column.
 */
internal val formRowSpinner: @Composable ColumnScope.() -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(20.dp).align(Alignment.CenterHorizontally), color = SecondaryText, strokeWidth = 2.dp)
}

/**
 * The icons have no content description, so accessibility services treat them as decorative.
 */
internal val watchIcon: @Composable () -> Unit = {
    Icon(imageVector = AppIcons.watch, contentDescription = null, tint = Accent)
}

internal val restartIcon: @Composable () -> Unit = {
    Icon(imageVector = AppIcons.restart, contentDescription = null, tint = Accent)
}

object ComposableSingletonsWatchScreen {
    public fun getFormRowSpinner(): @Composable ColumnScope.() -> Unit {
        return formRowSpinner
    }

    public fun getWatchIcon(): @Composable () -> Unit {
        return watchIcon
    }

    public fun getRestartIcon(): @Composable () -> Unit {
        return restartIcon
    }
}
