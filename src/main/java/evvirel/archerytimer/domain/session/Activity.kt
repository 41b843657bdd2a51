package evvirel.archerytimer.domain.session

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration

/** What a session is doing; the ones with a deadline change by themselves once it passes. */
sealed interface Activity {
    /** Waiting for a start, or ended. */
    data object idle : Activity

    /** Counting the current step down to [deadline]. */
    data class counting(val deadline: ComparableTimeMark) : Activity

    /** The last step ran out: zero stays shown until [deadline], then the session ends. */
    data class holdingZero(val deadline: ComparableTimeMark) : Activity

    /** Stopped with [remaining] left of the current step. */
    data class paused(val remaining: Duration) : Activity

    /** Ended; starts again by itself at [deadline]. */
    data class restartPending(val deadline: ComparableTimeMark) : Activity
}
