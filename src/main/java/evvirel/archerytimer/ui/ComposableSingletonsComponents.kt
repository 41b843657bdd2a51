package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Composable-lambda cache for Components.
 *
 * Cache holding 2 composables that capture nothing.
 */
@Suppress("RemoveExplicitTypeArguments")
public object ComposableSingletonsComponents {


    /**
     * { } — Composable lambda, no captures.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {

    }

    /**
     * An empty slot content; a single shared instance keeps the lambda identity stable across
     * recompositions.
     */
    internal val emptyContent: @Composable () -> Unit = @Composable {

    }

}
