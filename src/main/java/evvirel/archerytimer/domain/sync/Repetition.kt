package evvirel.archerytimer.domain.sync

/** The repetition under way, counted from 1, out of [count]. */
data class Repetition(val index: Int, val count: Int)
