package evvirel.archerytimer.ui

import evvirel.archerytimer.application.HostCoordinator
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.session.AvailableActions
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.Repetition
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Paused is not due, while restartPending is due but not under way.
 */
fun Activity.isDue(): Boolean =
  this is Activity.counting || this is Activity.holdingZero || this is Activity.restartPending

fun Activity.isUnderWay(): Boolean = when (this) {
  is Activity.counting,
  is Activity.holdingZero,
  is Activity.paused,
  -> true
  else -> false
}

/**
 * Everything the local shell needs: one place that snapshots the session for views, forwards
 * their input, and owns sharing and competition state.
 *
 * Counting goes by clock deadlines, never ticks: [snapshot] stamps `clock.now + remaining` so the
 * views compute whole seconds against the same instant. The deadline is only set while the session
 * is actually waiting on it.
 */
class LocalTimerHost(
    val session: TimerSession,
    private val coordinator: HostCoordinator,
    private val settings: SettingsStore,
    private val applySettings: ApplySettings,
    /** The screen claim goes through this port. */
    private val display: IdlePort,
    /** Observed directly rather than snapshotted. */
    val keepScreenOn: StateFlow<Boolean>,
    private val clock: ClockPort,
    scope: CoroutineScope,
    remotes: StateFlow<Int>,
    notificationPermissionWanted: StateFlow<Boolean>,
    /** Called once the notification permission has been asked. */
    private val onNotificationPermissionAsked: () -> Unit,
) {
    /**
     * A snapshot of the session for the views, with the deadline that counting time measures the
     * remaining against.
     */
    data class State(
        val phase: TimerPhase = TimerPhase.waiting,
        val activity: Activity = Activity.idle,
        /** The actions available in this phase and activity. */
        val actions: List<TimerAction> = listOf(TimerAction.start),
        /** The remaining time when this snapshot was taken. */
        val remaining: Duration = Duration.ZERO,
        /** The clock instant counting time measures [remaining] against; null when nothing is waiting. */
        val deadline: ComparableTimeMark? = null,
        val repetition: Repetition? = null,
        val isCompetition: Boolean = false,
        val standsBy: Boolean = false,
        val isUpNext: Boolean = false,
        val hasShotOut: Boolean = false,
        val lineLabel: LineLabel? = null,
    ) {
        val isRunning: Boolean get() = phase.isCounting

        /**
         * The remaining time at [now]: projected from [deadline] when there is one, never below
         * zero; otherwise the snapshot's [remaining].
         */
        fun remaining(now: ComparableTimeMark): Duration {
            // With no deadline the snapshot's remaining is returned unchanged, so a paused or idle
            // session shows a fixed value regardless of now.
            val deadline = deadline ?: return remaining
            // Subtracting two time marks yields a Duration that goes negative once now passes the
            // deadline; the clamp below turns that into zero.
            val left = deadline - now
            return if (left > Duration.ZERO) left else Duration.ZERO
        }

        /** The whole seconds displayed at [now]. */
        fun displayedSeconds(now: ComparableTimeMark): Int {
            return Countdown.displayedSeconds(remaining(now))
        }
    }

    /** Number of connected remotes. */
    val remotes: StateFlow<Int>

    /** Whether the notification permission should still be asked for. */
    val notificationPermissionWanted: StateFlow<Boolean>

    val state: StateFlow<State>

    /** Whether this device can share: true once it has a device name. */
    val canShare: StateFlow<Boolean>

    /** Whether the host is advertising, as reported by the coordinator. */
    val sharing: StateFlow<Boolean>

    /** The current pairing code. */
    val pairingCode: StateFlow<String?>

    /** The coordinator's last failure, or null. */
    val failure: StateFlow<SyncError?>

    /** Which screen the device is showing — the local timer or the remote. */
    private val _isRemoteControlling = MutableStateFlow(false)
    val isRemoteControlling: StateFlow<Boolean> = _isRemoteControlling.asStateFlow()

    val remoteControlling: Boolean get() = _isRemoteControlling.value

    init {
        this.remotes = remotes
        this.notificationPermissionWanted = notificationPermissionWanted
        // The combine lambda discards its arguments and calls snapshot(), so State always reflects
        // session's current getters rather than the emitted values.
        state = combine(
            session.stateFlow,
            session.configFlow,
            session.assignmentFlow,
            session.isCompetitionFlow,
        ) { _, _, _, _ -> snapshot() }
            .stateIn(scope, SharingStarted.Eagerly, snapshot())
        this.canShare = settings.settingsFlow
            .map { it.deviceName != null }
            .stateIn(scope, SharingStarted.Eagerly, settings.settings.deviceName != null)
        sharing = coordinator.isAdvertisingFlow
        pairingCode = coordinator.pairingCodeFlow
        failure = coordinator.failureFlow
    }

    /** Claims the display while the timer is shown and releases it when it is not. */
    private var shownClaim = false
    fun timerShown(shown: Boolean) {
        // Repeated calls with the same value are ignored, so display.begin() and display.end()
        // always alternate and never stack.
        if (shown == shownClaim) return
        shownClaim = shown
        if (shown) display.begin() else display.end()
    }

    /** Reports that the notification permission was asked. */
    fun notificationPermissionAsked() {
        onNotificationPermissionAsked()
    }

    /** Close resets the session; every other action goes to the session. */
    fun press(action: TimerAction) {
        // Close never reaches session.perform; it always maps to session.reset().
        if (action == TimerAction.close) session.reset() else session.perform(action)
    }

    fun primaryAction() {
        session.primaryAction()
    }

    /**
     * Starts or stops advertising. A device with no name never shares.
     * @return false only when a start was impossible; turning off is always possible.
     */
    fun setSharing(on: Boolean): Boolean {
        // Stopping needs no device name and always succeeds, so it is checked before the name
        // requirement.
        if (!on) {
            coordinator.stopAdvertising()
            return true
        }
        // Reads the current settings value, not the flow, so this check matches canShare only once
        // the flow has caught up.
        if (settings.settings.deviceName == null) return false
        coordinator.startAdvertising()
        return true
    }

    /** [setSharing] flipped from the current value. */
    fun toggleSharing(): Boolean = setSharing(!sharing.value)

    /** Issue a fresh pairing code. */
    fun regenerateCode() {
        coordinator.regeneratePairingCode()
    }

    fun openRemote() {
        _isRemoteControlling.value = true
    }

    fun openLocalTimer() {
        _isRemoteControlling.value = false
    }

    /** Clears competition mode by writing through [ApplySettings]. */
    fun exitCompetition() {
        applySettings { it.copy(competitionMode = false) }
    }

    /**
     * Reads the session fresh on every call; the values the combine emits are ignored, so any of
     * the four flows changing produces a full snapshot taken at that moment.
     */
    private fun snapshot(): State {
        val counting = session.state.isWaitingOnDeadline
        val remaining = session.remaining
        return State(
            phase = session.phase,
            activity = session.state.activity,
            actions = AvailableActions.actions(session.state, session.config),
            remaining = remaining,
            deadline = if (counting) clock.now + remaining else null,
            repetition = session.repetitionLabel,
            isCompetition = session.isCompetition,
            standsBy = session.standsBy,
            isUpNext = session.isUpNext,
            hasShotOut = session.hasShotOut,
            lineLabel = session.lineLabel,
        )
    }
}
