/*
 * Scanners pass scan results to a callback; Screen draws nothing unless an implementation
 * overrides it.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable

interface CodeScanner {
    fun scan(report: (ScanEvent) -> Unit)

    @Composable
    fun Screen() {}
}
