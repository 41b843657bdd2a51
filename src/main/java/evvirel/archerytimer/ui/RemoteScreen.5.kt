package evvirel.archerytimer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.session.CountdownLayout
import evvirel.archerytimer.domain.sync.WallTime
import kotlinx.coroutines.delay
import kotlin.math.ceil

/**
 * Message text centred in [box]. Bold rounded font, white at [alpha],
 * tight leading, truncated with an ellipsis after [maxLines] lines.
 */
@Composable
fun Message(text: String, box: CountdownLayout.Size, maxLines: Int = 3, alpha: Float = 1.0f) {
    val size = CountdownLayout.messageSize(box.width, box.height)
    Text(
        text = text,
        color = Color.White.copy(alpha = alpha),
        style = TextStyle(
            fontSize = dpAsSp(size.dp),
            fontWeight = FontWeight.Bold,
            fontFamily = Rounded,
            lineHeight = dpAsSp((size * 1.1).dp),
        ),
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

// ---- Countdown -------------------------------------------------------------

@Composable
private fun Countdown(container: AppContainerApi, fleet: FleetUi, box: CountdownLayout.Size) {
    // The lambdas read the fleet's current fields on each call, so every tick sees the latest
    // anchor and seconds and not values captured at composition.
    TickingNumber(
        clock = container.clock,
        isRunning = fleet.isRunning,
        restartOn = listOf(fleet.snapshot, fleet.leadOffset),
        tickAnchor = { container.fleet.tickAnchor },
        seconds = { container.fleet.displayedSeconds },
        box = box,
    )
}

/**
 * Shows [seconds] as a big number. While [isRunning], the value is re-read
 * on every whole-second boundary counted from [tickAnchor]; it is also
 * re-read whenever [isRunning] or [restartOn] changes.
 */
@Composable
fun TickingNumber(
    clock: ClockPort,
    isRunning: Boolean,
    restartOn: List<Any>,
    tickAnchor: () -> WallTime,
    seconds: () -> Int,
    box: CountdownLayout.Size,
) {
    val tick = rememberTick(clock = clock, isRunning = isRunning, restartOn = restartOn, tickAnchor = tickAnchor)
    // `tick` keys the remembered value, so `seconds()` is re-read on every
    // tick rather than derived from `tick` itself.
    val value = remember(tick, isRunning, restartOn) { seconds() }
    BigNumber(value, box)
}

/**
 * Counter that increments on each whole-second boundary after [tickAnchor],
 * measured against [clock]'s wall time, while [isRunning]. The loop restarts
 * whenever [isRunning] or [restartOn] changes. A boundary less than a
 * millisecond away is skipped in favour of the next one, and each wait gets
 * a 2 ms margin so the tick lands just past the boundary.
 */
@Composable
private fun rememberTick(
    clock: ClockPort,
    isRunning: Boolean,
    restartOn: List<Any>,
    tickAnchor: () -> WallTime,
): Int {
    var tick by remember { mutableIntStateOf(0) }
    // The effect is keyed on the list, so a list that compares unequal, for example a new snapshot
    // or lead offset, cancels the running loop and starts it again with a freshly computed wait.
    LaunchedEffect(isRunning, restartOn) {
        // While stopped, no loop runs and tick keeps its last value.
        if (!isRunning) return@LaunchedEffect
        while (true) {
            val anchor = tickAnchor()
            val now = clock.wallNow()
            val raw = now.timeIntervalSince(anchor)
            // raw is seconds since the anchor; untilBoundary is the distance to the next whole
            // second. Example: raw = 12.3 gives 0.7 s. Because the anchor is re-read every pass, a
            // moved anchor shifts the next boundary straight away.
            val untilBoundary = ceil(raw) - raw
            // When raw sits on a whole second or less than 1 ms before one (raw = 12.9995 gives
            // 0.0005), wait for the following boundary instead, so a boundary that has just been
            // reached is not counted twice.
            val secondsUntilNextTick = if (untilBoundary < 0.001) (untilBoundary + 1.0) else untilBoundary
            // The 2 ms margin puts the wake-up just past the boundary, so the value read then
            // already belongs to the new second. Example: 0.7 s gives delay(702).
            delay((secondsUntilNextTick * 1000.0).toLong() + 2)
            tick = tick + 1
        }
    }
    return tick
}
