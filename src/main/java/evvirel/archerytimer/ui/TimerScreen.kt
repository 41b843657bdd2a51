/*
 * Composes the main timer screen from the host's state flows: a top row of glass buttons, then a
 * box sized by CountdownLayout that holds the countdown or a message, the phase label, and the
 * action bar. State, sharing and the session config are collected as Compose state, so each
 * emission recomposes the screen. The phase colours are animated and handed to the buttons. The
 * private TimerCentre chooses what fills the countdown box through a fixed order of checks on the
 * state. Taps on the box and on the action bar go back to the host.
 */
package evvirel.archerytimer.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.localization.PhaseNaming
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.session.CountdownLayout
import evvirel.archerytimer.ui.localization.LocalStrings

/**
 * The start screen: this device's own timer on its phase background, the big countdown measured
 * against the host's deadline, the phase label, the actions of the current state and the buttons
 * to the other screens. In competition mode it also tells where this timer's line stands.
 */
@Composable
fun TimerScreen(
    container: AppContainerApi,
    onOpenDevices: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenWatch: () -> Unit,
) {
    val strings = LocalStrings.current
    val host = container.host
    val state by host.state.collectAsState()
    val sharing by host.sharing.collectAsState()
    // Only the preset is kept from the config: its title key fills the waiting message, and its id
    // tells hold drills apart for the phase label.
    val preset = host.session.configFlow.collectAsState().value.preset
    val watchPaired = rememberWatchPaired(container.companion)
    // The display is claimed while the timer shows, and released when it stops or leaves.
    LifecycleStartEffect(host) {
        host.timerShown(true)
        StopOrDisposeEffect(this, host)
    }
    val phase = PhaseStyle(state.phase)
    // The buttons and the action bar get these animated copies, which ease over 450 ms when the
    // phase changes, while PhaseBackground is given the phase style itself.
    val base by animateColorAsState(phase.base, tween(450, easing = EaseInOut), label = "base")
    val recessed by animateColorAsState(phase.recessed, tween(450, easing = EaseInOut), label = "recessed")
    // The reference is built once per host, so the same PressReference survives recomposition.
    val press = remember(host) { PressReference(host) }

    Box(Modifier.fillMaxSize()) {
        PhaseBackground(phase)
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The leave button appears only in competition mode; the spacer after it keeps the
                // button group at the right edge either way.
                if (state.isCompetition) {
                    GlassIconButton(AppIcons.close, strings[L.app.leave_competition], base, recessed) { host.exitCompetition() }
                }
                Spacer(Modifier.weight(1f))
                // listOfNotNull drops the watch entry when no watch is paired, so the group holds
                // two or three buttons; the devices icon shows whether sharing is on.
                GlassIconGroup(
                    listOfNotNull(
                        if (watchPaired) Triple(AppIcons.watch, strings[L.app.watch_link], onOpenWatch) else null,
                        Triple(if (sharing) AppIcons.devices else AppIcons.devicesOff, strings[L.app.devices], onOpenDevices),
                        Triple(AppIcons.settings, strings[L.general.parameters], onOpenSettings),
                    ),
                    base,
                    recessed,
                )
            }
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Wide means landscape and lower than 480 dp, e.g. 800 × 400 dp is wide, 600 × 600
                // dp is not (width not greater), and 1000 × 500 dp is not (height not below 480).
                val isWide = maxHeight < 480.dp && maxWidth > maxHeight
                // The box is computed from the space left below the top row, converted from dp to
                // doubles; its height sets the height of the tap area below.
                val box = CountdownLayout.digitsBox(CountdownLayout.Size(maxWidth.value.toDouble(), maxHeight.value.toDouble()), isWide, 16.0)
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The line label shows only in competition mode, even when the state carries
                    // one outside it.
                    state.lineLabel?.takeIf { state.isCompetition }?.let {
                        Text(it.name, color = Color.White, style = roundedStyle(FontWeight.Bold, dpAsSp(34.dp)))
                    }
                    // This spacer and the one below share the free height equally, which centres
                    // the countdown block between the label and the action bar.
                    Spacer(Modifier.weight(1f))
                    // A tap on the countdown does the state's obvious action: start, pause, resume.
                    Box(
                        Modifier.fillMaxWidth().height(box.height.dp)
                            .clickable(remember { MutableInteractionSource() }, null) { host.primaryAction() },
                        contentAlignment = Alignment.Center,
                    ) { TimerCentre(container, state, preset.titleKey, box) }
                    // The lookup function reference is remembered per strings, so PhaseLabel gets
                    // the same lambda until the strings change; isHoldDrill on the preset id
                    // changes the label's wording.
                    PhaseLabel(
                        label = PhaseNaming.label(
                            state.phase,
                            state.repetition,
                            PresetCatalog.isHoldDrill(preset.id),
                            remember(strings) { strings::get },
                        ),
                        isWide = isWide,
                    )
                    Spacer(Modifier.weight(1f))
                    PhaseActionBar(state.actions, base, recessed, null, press)
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/** The centre of the timer: the competition note, the countdown, or the end message. */
@Composable
private fun TimerCentre(container: AppContainerApi, state: LocalTimerHost.State, title: String, box: CountdownLayout.Size) {
    val strings = LocalStrings.current
    // The clock gives both a monotonic now and a wall time; the anchor adds the remaining seconds
    // to the wall time, e.g. a wall time of 1000.0 s with 42.5 s left gives 1042.5.
    val clock = container.clock
    // The whole seconds turn on the deadline: its wall time anchors the tick.
    val anchor = { clock.wallNow() + state.remaining(clock.now).inWholeMilliseconds / 1000.0 }
    when {
        // The branches are tried in order, so the competition notes win over a pending restart and
        // over the end message; e.g. a finished competition timer in the end phase shows the
        // finished note, not the end-of-end text.
        state.isCompetition && state.hasShotOut && state.phase == TimerPhase.end ->
            Message(strings[L.app.competition_finished], box)
        // Up next but not running shows the ready note; once it runs, a later branch takes over.
        state.isCompetition && state.isUpNext && !state.isRunning -> Message(strings[L.app.competition_ready], box)
        state.isCompetition && state.standsBy -> Message(strings[L.app.competition_standby], box)
        // A pending restart shows the end message at 70 % of the box height and, below it, a
        // countdown to the restart at 0.3 times the message size, with the same anchor and seconds
        // as the main countdown.
        state.activity is Activity.restartPending -> Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Message(strings[L.general.end_salve], CountdownLayout.Size(box.width, box.height * 0.7))
            RestartCountdown(
                clock = clock,
                restartOn = listOf(state),
                tickAnchor = anchor,
                seconds = { state.displayedSeconds(clock.now) },
                size = CountdownLayout.messageSize(box.width, box.height) * 0.3,
            )
        }
        // This is reached only with no restart pending, so the end message stands alone.
        state.phase == TimerPhase.end -> Message(strings[L.general.end_salve], box)
        // While waiting, the preset's title key is looked up in place of digits; every later phase
        // falls through to the ticking number, which runs only while a deadline is set.
        state.phase == TimerPhase.waiting -> Message(strings[title], box)
        else -> TickingNumber(
            clock = clock,
            isRunning = state.deadline != null,
            restartOn = listOf(state),
            tickAnchor = anchor,
            seconds = { state.displayedSeconds(clock.now) },
            box = box,
        )
    }
}
