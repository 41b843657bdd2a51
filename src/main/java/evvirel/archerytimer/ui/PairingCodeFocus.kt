/*
 * Requests focus for the pairing input, discarding any exception the request throws.
 */
package evvirel.archerytimer.ui

import androidx.compose.ui.focus.FocusRequester

internal fun requestPairingFocus(
    focus: FocusRequester,
) {
    runCatching { focus.requestFocus() }
}
