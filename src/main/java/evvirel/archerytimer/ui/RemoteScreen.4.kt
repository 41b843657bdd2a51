package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.CountdownLayout
import evvirel.archerytimer.domain.sync.WallTime
import evvirel.archerytimer.ui.localization.LocalStrings
import kotlin.math.max

// Picks what the centre of the remote screen shows for the fleet's current phase.
@Composable
private fun Centre(
    container: AppContainerApi,
    fleet: FleetUi,
    box: CountdownLayout.Size,
) {
    val strings = LocalStrings.current
    val snapshot = fleet.snapshot
    when {
        // Until a snapshot arrives, only a spinner is shown; the later branches read the snapshot.
        snapshot == null -> CircularProgressIndicator(
            modifier = Modifier.size(44.dp),
            color = Color.White,
        )
        fleet.phase == TimerPhase.waiting -> Message(snapshot.presetTitle, box)
        // This branch must stay above the plain end branch, or a pending restart would never show
        // its countdown.
        fleet.phase == TimerPhase.end && fleet.isRestartPending -> {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The message takes 70% of the box height to leave room for the countdown below
                // it.
                Message(
                    strings[L.general.end_salve],
                    box = CountdownLayout.Size(box.width, box.height * 0.7),
                )
                RestartCountdown(
                    clock = container.clock,
                    restartOn = listOf(fleet.snapshot, fleet.leadOffset),
                    tickAnchor = remember(container) { { container.fleet.tickAnchor } },
                    seconds = remember(container) { { container.fleet.restartSeconds ?: 0 } },
                    size = CountdownLayout.messageSize(box.width, box.height) * 0.3,
                )
            }
        }
        fleet.phase == TimerPhase.end -> Message(strings[L.general.end_salve], box)
        else -> Countdown(container, fleet, box)
    }
}

/// Shows the seconds left until the next sequence starts, re-read on every tick.
@Composable
fun RestartCountdown(
    clock: ClockPort,
    restartOn: List<Any?>,
    tickAnchor: () -> WallTime,
    seconds: () -> Int,
    size: Double,
) {
    val strings = LocalStrings.current
    // The tick always runs here because this countdown is only composed while a restart is
    // pending.
    val tick = rememberTick(clock, isRunning = true, restartOn = restartOn, tickAnchor = tickAnchor)
    // The value is re-read only when the tick or the restart keys change, so the text updates once
    // per tick and not on every recomposition.
    val shown = remember(tick, restartOn) { seconds() }
    Text(
        text = strings.format(L.app.restart_countdown, shown),
        color = Color.White.copy(alpha = 0.92f),
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(
            fontSize = dpAsSp(max(size, 17.0).dp),
            fontWeight = FontWeight.SemiBold,
            fontFamily = rounded,
            fontFeatureSettings = "tnum",
        ),
    )
}
