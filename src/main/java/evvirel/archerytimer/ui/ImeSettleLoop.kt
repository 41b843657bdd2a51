package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay

/**
 * Polls the keyboard's height every 48 ms and returns once it is non-zero and unchanged since
 * the previous poll, i.e. the keyboard has finished opening and the insets stopped changing.
 */
internal suspend fun imeSettleLoop(ime: WindowInsets, density: Density) {
    // Seeded before the first wait so a keyboard already fully open returns after one poll.
    var last = ime.getBottom(density)
    while (true) {
        delay(IME_SETTLE_STEP_MS)
        val now = ime.getBottom(density)
        // A zero height never counts as settled, so a closed keyboard keeps this polling until
        // cancelled.
        if (now > 0 && now == last) return
        last = now
    }
}
