package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.Repetition
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** One counted stretch of a session; steps of the same [turn] belong to one repetition of one line. */
data class Step(
    val phase: TimerPhase,
    val length: Duration,
    val repetition: Repetition? = null,
    val line: LineLabel? = null,
    val turn: Int = 0,
)

/** What a session runs: the preset and the settings that change its course. */
data class SessionConfig(
    val preset: Preset = PresetCatalog.default,
    val autoRestart: Boolean = false,
    val restartDelay: Duration = 10.seconds,
    val isCompetition: Boolean = false,
    /** The line that shoots first in the first end; the order swaps every end. */
    val firstLine: LineLabel = LineLabel.AB,
) {
    /** Lines take turns: line groups in counted ends, sides in alternate shooting. */
    val usesLines: Boolean
        get() = isCompetition && (preset.isAlternate || PresetCatalog.usesLineGroups(preset.id))

    /** The steps of end number [round]: per repetition (and line) a prep or rest, the shooting time, its warning. */
    fun steps(round: Int): List<Step> {
        val p = preset
        // Without a pyramid there is at least one repetition, each holding shootTime.
        val holds = p.pyramid?.times ?: List(p.repetitions.coerceAtLeast(1)) { p.shootTime }
        // Even ends start with firstLine and odd ends with the other, so the order swaps every
        // end.
        val first = if (round % 2 == 0) firstLine else firstLine.other
        // In counted ends with lines, both lines shoot each repetition in turn; otherwise there is
        // a single group with no line.
        val groups = if (usesLines && !p.isAlternate) listOf(first, first.other) else listOf(null)
        var turn = 0
        return buildList {
            holds.forEachIndexed { i, hold ->
                val rep = if (holds.size > 1) Repetition(i + 1, holds.size) else null
                for (group in groups) {
                    // Alternate shooting swaps the side every repetition, that is, every arrow.
                    val line = if (usesLines && p.isAlternate) (if (i % 2 == 0) first else first.other) else group
                    fun step(phase: TimerPhase, s: Int) {
                        // Zero-length steps are left out, so a prepTime of 0 starts straight in
                        // shoot.
                        if (s > 0) add(Step(phase, s.seconds, rep, line, turn))
                    }
                    // On the first repetition every line gets the prep, not only the first one.
                    if (i == 0) step(TimerPhase.prep, p.prepTime) else step(TimerPhase.rest, p.breakTime)
                    // The warning never exceeds the hold: 120 s with a 30 s limit gives shoot 90
                    // and warning 30; a 20 s hold gives warning 20 and no shoot step.
                    val warn = p.limitTime.coerceIn(0, hold.coerceAtLeast(0))
                    step(TimerPhase.shoot, hold - warn)
                    step(TimerPhase.warning, warn)
                    // One turn per line per repetition; next uses it to skip the rest of a turn.
                    turn++
                }
            }
        }
    }

    /** A session of end number [round] waiting for its start. */
    fun initial(round: Int = 0): SessionState = SessionState(steps(round), -1, Activity.idle, round)
}

/**
 * Where a session stands: the [steps] of end number [round], the current step at [index]
 * (-1 before the start, `steps.size` once ended) and the [activity]. Pure: every change is given the time.
 */
data class SessionState(val steps: List<Step>, val index: Int, val activity: Activity, val round: Int) {
    /**
     * Null before the start (index -1) and once ended (index steps.size).
     */
    val step: Step? get() = steps.getOrNull(index)

    val phase: TimerPhase
        get() = step?.phase ?: if (index < 0) TimerPhase.waiting else TimerPhase.end

    val repetition: Repetition? get() = step?.repetition

    /** The line shooting now, if lines take turns. */
    val line: LineLabel? get() = step?.line

    /** The instant this state changes by itself, or null. */
    val deadline: ComparableTimeMark?
        get() = when (val a = activity) {
            is Activity.counting -> a.deadline
            is Activity.holdingZero -> a.deadline
            is Activity.restartPending -> a.deadline
            else -> null
        }

    val isWaitingOnDeadline: Boolean get() = deadline != null

    /** The time left at [now]: of the current step, or until the automatic restart. */
    fun remaining(now: ComparableTimeMark): Duration = when (val a = activity) {
        is Activity.counting -> (a.deadline - now).coerceAtLeast(Duration.ZERO)
        is Activity.restartPending -> (a.deadline - now).coerceAtLeast(Duration.ZERO)
        is Activity.paused -> a.remaining
        is Activity.holdingZero -> Duration.ZERO
        // Before the start this shows the first step's full length.
        Activity.idle -> if (index < 0) steps.firstOrNull()?.length ?: Duration.ZERO else Duration.ZERO
    }

    /** Follows every deadline passed by [now]; each step starts at the instant the one before ran out. */
    fun advance(now: ComparableTimeMark, config: SessionConfig): SessionState {
        var s = this
        while (true) {
            // Stops at the first deadline still ahead, or when there is none; several missed
            // deadlines are all followed in one call.
            val due = s.deadline?.takeIf { it <= now } ?: return s
            // Each new step counts from the due instant, not from now, so lateness does not
            // stretch the timings.
            s = when (s.activity) {
                is Activity.counting ->
                    if (s.index + 1 < s.steps.size) s.at(s.index + 1, due, config)
                    else s.copy(activity = Activity.holdingZero(due + ZERO_HOLD))
                is Activity.holdingZero -> s.at(s.steps.size, due, config)
                else -> config.initial(s.round + 1).at(0, due, config)
            }
        }
    }

    /** The state after [action] at [now]; an action not offered now changes nothing. */
    fun perform(action: TimerAction, now: ComparableTimeMark, config: SessionConfig): SessionState {
        // Catches up first, so the action is checked against the state as it is now.
        val s = advance(now, config)
        if (action !in AvailableActions.actions(s, config)) return s
        return when (action) {
            TimerAction.start -> s.at(0, now, config)
            TimerAction.pause -> s.copy(activity = Activity.paused(s.remaining(now)))
            // The deadline moves later by the time spent paused.
            TimerAction.resume -> s.copy(activity = Activity.counting(now + s.remaining(now)))
            TimerAction.skip -> s.at(s.index + 1, now, config)
            TimerAction.next -> {
                val turn = s.step?.turn
                // Jumps to the first step of a different turn, or to the end when none is left.
                s.at((s.index + 1 until s.steps.size).firstOrNull { s.steps[it].turn != turn } ?: s.steps.size, now, config)
            }
            // Keeps the round, so the line order stays the same.
            TimerAction.reset, TimerAction.close -> config.initial(s.round)
            // The next round starts at once, with the line order swapped.
            TimerAction.restart -> config.initial(s.round + 1).at(0, now, config)
            // Goes to the next round but waits for a start.
            TimerAction.standby -> config.initial(s.round + 1)
        }
    }

    /** Step [i] counting from [from], or the end (with its automatic restart) past the last step. */
    private fun at(i: Int, from: ComparableTimeMark, config: SessionConfig): SessionState = when {
        i < steps.size -> copy(index = i, activity = Activity.counting(from + steps[i].length))
        // The end also schedules the automatic restart, counted from the instant the last step
        // ended.
        config.autoRestart -> copy(index = steps.size, activity = Activity.restartPending(from + config.restartDelay))
        else -> copy(index = steps.size, activity = Activity.idle)
    }

    /** The lines still to shoot this end, in order (the current one first). */
    private val linesAhead: List<LineLabel>
        get() = steps.drop(index.coerceAtLeast(0)).mapNotNull { it.line }.distinct()

    /** The [assigned] line has shot its turns of this end. */
    fun hasShotOut(assigned: LineLabel?): Boolean =
        assigned != null && steps.any { it.line == assigned } && assigned !in linesAhead

    /** The [assigned] line shoots next: first before the start, else after the line shooting now. */
    fun isUpNext(assigned: LineLabel?): Boolean =
        assigned != null && assigned == linesAhead.firstOrNull { index < 0 || it != line }

    /** The [assigned] line waits for its turn in this end. */
    fun standsBy(assigned: LineLabel?): Boolean =
        assigned != null && assigned in linesAhead && (index < 0 || assigned != line)

    /** The label a timer of the [assigned] line shows: the line shooting now, else its own when lines take turns. */
    fun lineLabel(assigned: LineLabel?): LineLabel? = line ?: assigned?.takeIf { steps.any { it.line != null } }

    companion object {
        /** How long zero stays shown when the last step runs out. */
        val ZERO_HOLD: Duration = 2.seconds
    }
}

/** The actions a session offers in its current activity. */
object AvailableActions {
    /**
     * While counting, skip is offered only in prep and rest; shoot and warning offer next instead.
     */
    fun actions(state: SessionState, config: SessionConfig): List<TimerAction> = when (state.activity) {
        Activity.idle ->
            if (state.phase == TimerPhase.waiting) listOf(TimerAction.start) else ended(config)
        is Activity.counting -> listOf(
            TimerAction.pause,
            if (state.phase == TimerPhase.prep || state.phase == TimerPhase.rest) TimerAction.skip else TimerAction.next,
            TimerAction.reset,
        )
        is Activity.holdingZero -> listOf(TimerAction.reset)
        is Activity.paused -> listOf(TimerAction.resume, TimerAction.reset)
        is Activity.restartPending -> ended(config)
    }

    /**
     * standby is offered only in competition.
     */
    private fun ended(config: SessionConfig) =
        listOfNotNull(TimerAction.restart, TimerAction.standby.takeIf { config.isCompetition }, TimerAction.close)

    /** What a remote driving bare displays in competition offers: no skipping, no closing. */
    fun forBareDisplays(actions: List<TimerAction>): List<TimerAction> =
        actions.filter { it != TimerAction.skip && it != TimerAction.close }
}
