/*
 * Wraps deleteDigit on a shared code state as a no-argument callback object.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState

internal class DeleteDigitAction(
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        deleteDigit(code)
    }
}
