package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.session.AvailableActions
import evvirel.archerytimer.domain.session.SessionConfig
import evvirel.archerytimer.domain.session.SessionState
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.Repetition
import evvirel.archerytimer.domain.sync.TimerSnapshot
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The timer of this device: the session state machine run against [clock] on [scope], so that each
 * phase moves on by itself once its deadline passes. Its config follows the [settings].
 */
class TimerSession(
    private val clock: ClockPort,
    scope: CoroutineScope,
    settings: SettingsStore,
    private val sounds: TimerSounds? = null,
) {
    /**
     * The config is read from the settings at once, so the state and every flow below have a value
     * before the collectors in init start.
     */
    private val _config = MutableStateFlow(configOf(settings.settings))
    val configFlow: StateFlow<SessionConfig> = _config.asStateFlow()
    /**
     * The first state is built from that config.
     */
    private val _state = MutableStateFlow(_config.value.initial())
    val stateFlow: StateFlow<SessionState> = _state.asStateFlow()
    private val _assignment = MutableStateFlow<LineLabel?>(null)
    /** The first line of even ends that a remote gave in group mode. */
    private var group: LineLabel? = null

    /** The line this timer is given in competition mode. */
    val assignmentFlow: StateFlow<LineLabel?> = _assignment.asStateFlow()
    /**
     * This must be declared after _config: its first value reads config, which would not yet be
     * set if the order were swapped.
     */
    val isCompetitionFlow: StateFlow<Boolean> =
        configFlow.map { it.isCompetition }.stateIn(scope, SharingStarted.Eagerly, config.isCompetition)

    val state: SessionState get() = _state.value
    val config: SessionConfig get() = _config.value
    val remaining: Duration get() = state.remaining(clock.now)
    val phase: TimerPhase get() = state.phase
    val repetitionLabel: Repetition? get() = state.repetition
    val isCompetition: Boolean get() = config.isCompetition
    val standsBy: Boolean get() = state.standsBy(_assignment.value)
    val isUpNext: Boolean get() = state.isUpNext(_assignment.value)
    val hasShotOut: Boolean get() = state.hasShotOut(_assignment.value)
    val lineLabel: LineLabel? get() = state.lineLabel(_assignment.value)

    /** What remotes are told, renewed on every change. */
    val snapshotFlow: StateFlow<TimerSnapshot> = combine(stateFlow, configFlow, assignmentFlow) { _, _, _ -> snapshot() }
        .stateIn(scope, SharingStarted.Eagerly, snapshot())

    /**
     * Both collectors run on the scope for as long as it lives.
     */
    init {
        // Each settings value becomes a new config. A session still waiting for its start takes
        // the new steps at once (see configure).
        scope.launch { settings.settingsFlow.collect { configure(configOf(it)) } }
        // collectLatest cancels the follow of the previous state when a new one arrives, so a
        // pause, reset or action drops the old deadline and its pending last-second sounds.
        scope.launch { _state.collectLatest { follow(it) } }
    }

    /**
     * The action is applied at the current monotonic time and against the current config.
     */
    fun perform(action: TimerAction) = change { it.perform(action, clock.now, config) }

    /** Back to waiting for a start, from wherever the session stands. */
    fun reset() = change { config.initial(it.advance(clock.now, config).round) }

    /** The one obvious action of the moment: start, pause, resume or restart. */
    fun primaryAction() {
        // Actions are taken from the advanced state, so a deadline that has passed but not yet
        // been followed counts. The first primary action in the list's order is used.
        AvailableActions.actions(state.advance(clock.now, config), config).firstOrNull { it in PRIMARY }?.let(::perform)
    }

    /** A remote's line: this timer's own side in alternate shooting, else the group that shoots first in this end. */
    fun assign(line: LineLabel?) = synchronized(this) {
        // In alternate mode the line is this timer's own side and the group is cleared. In any
        // other mode the assignment is cleared and only the group is kept.
        val alternate = config.preset.isAlternate
        _assignment.value = line.takeIf { alternate }
        // The group holds the first line of even ends. On an odd round the given line is stored as
        // its other, so the given line still shoots first in the current end.
        group = line.takeUnless { alternate }?.let { if (state.round % 2 == 0) it else it.other }
        // The config is applied again so that firstLine takes the new group.
        configure(config)
    }

    /** The session as a remote counts it down on its own clock: deadlines as wall times. */
    fun snapshot(): TimerSnapshot {
        // State and config are read once, so every field comes from the same pair even if either
        // changes meanwhile.
        val s = state
        val c = config
        val wall = clock.wallNow()
        // Seconds as a Double. For example, 12.5 s left gives a deadline of the wall time now plus
        // 12.5 s.
        val left = s.remaining(clock.now).toDouble(DurationUnit.SECONDS)
        // Only a counting session sends a deadline and only a pending restart sends restartAt; a
        // paused one sends just what remains.
        return TimerSnapshot(
            phase = s.phase,
            presetID = c.preset.id,
            presetTitle = c.preset.titleKey,
            sentAt = wall,
            repetitionLabel = s.repetition,
            alternate = c.preset.isAlternate,
            actions = AvailableActions.actions(s, c),
            isRunning = s.activity is Activity.counting || s.activity is Activity.holdingZero,
            isPaused = s.activity is Activity.paused,
            deadline = (wall + left).takeIf { s.activity is Activity.counting },
            remaining = left,
            restartAt = (wall + left).takeIf { s.activity is Activity.restartPending },
            lineLabel = s.lineLabel(_assignment.value),
        )
    }

    /** A new config, with the [group] given as first line; a session still waiting for its start takes the new steps at once. */
    private fun configure(c: SessionConfig) = synchronized(this) {
        // With no group given, the first line is AB.
        _config.value = c.copy(firstLine = group ?: LineLabel.AB)
        // Only a session not yet started (index below zero and idle) is rebuilt, keeping its
        // round. A running session keeps its steps.
        change { if (it.index < 0 && it.activity == Activity.idle) config.initial(it.round) else it }
    }

    /**
     * This locks the same monitor as the synchronized(this) blocks in assign and configure. JVM
     * monitors are reentrant, so calling change from them does not block.
     */
    @Synchronized
    private fun change(f: (SessionState) -> SessionState) {
        val old = _state.value
        val new = f(old)
        _state.value = new
        // A sound plays only when the phase, step or round changes. A change that keeps all three,
        // such as a pause, is silent.
        if (new.phase != old.phase || new.index != old.index || new.round != old.round) sounds?.phaseBegins(new.phase)
    }

    /** Waits for the deadline of [s] (speaking its last seconds), then moves the session on. */
    private suspend fun follow(s: SessionState) {
        // A state without a deadline does not move on by itself.
        val deadline = s.deadline ?: return
        if (sounds != null && s.countsOut()) for (n in LAST_SECONDS downTo 1) {
            val at = deadline - n.seconds
            // Seconds already past are skipped. A state followed 2.4 s before its deadline speaks
            // only 2 and 1.
            if (at < clock.now) continue
            delay(at - clock.now)
            sounds.lastSecond(n)
        }
        // This loops until the mark has truly passed the deadline, so that advance sees the step
        // as over even if delay wakes early.
        while (clock.now < deadline) delay(deadline - clock.now)
        // The state is advanced as it stands now, not the [s] this follow began with.
        change { it.advance(clock.now, config) }
    }

    /** A countdown whose end is heard: not where the shooting goes on into its warning. */
    private fun SessionState.countsOut(): Boolean = activity is Activity.restartPending ||
        activity is Activity.counting && steps.getOrNull(index + 1)?.phase != TimerPhase.warning

    private companion object {
        /**
         * The number of final seconds that are made heard.
         */
        const val LAST_SECONDS = 3
        val PRIMARY = setOf(TimerAction.start, TimerAction.pause, TimerAction.resume, TimerAction.restart)

        /**
         * The stored delay is in seconds.
         */
        fun configOf(s: StoredSettings) = SessionConfig(
            preset = s.selectedPreset(),
            autoRestart = s.autoRestart,
            restartDelay = s.autoRestartDelay.seconds,
            isCompetition = s.competitionMode,
        )
    }
}
