package evvirel.archerytimer.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Composable-lambda cache for PairingCodeDialog.
 *
 * Cache holding 2 composables that capture nothing.
 */
@Suppress("RemoveExplicitTypeArguments")
public object ComposableSingletonsPairingCodeDialog {


    /**
     * `{ androidx.compose.material3.Icon(…, tint = androidx.compose.ui.graphics.Color.Companion.White) }` — Composable lambda, no captures.
     */
    internal val backspaceIcon: @Composable () -> Unit = @Composable {
        // White tint is fixed, not a theme color, so the key background must stay dark for
        // contrast; a null description leaves the key unlabeled.
        Icon(imageVector = AppIcons.backspace, contentDescription = null, tint = Color.White)
    }

    /**
     * `{ KeyLabel('0') }` — Composable lambda, no captures.
     */
    internal val zeroKeyLabel: @Composable () -> Unit = @Composable {
        // The digit is a constant, so this zero key can be a shared singleton; keys taking other
        // digits need their own lambdas.
        KeyLabel('0')
    }

}
