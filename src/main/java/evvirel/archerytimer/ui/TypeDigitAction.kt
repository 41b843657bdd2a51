/*
 * Wraps typeDigit, with its connect callback and code state, as a one-character callback object.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState

internal class TypeDigitAction(
    private val connect: (String) -> Unit,
    private val code: MutableState<String>,
) : (Char) -> Unit {
    override fun invoke(digit: Char) {
        typeDigit(connect, code, digit)
    }
}
