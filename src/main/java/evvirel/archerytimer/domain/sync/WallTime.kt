package evvirel.archerytimer.domain.sync

/** An instant on the wall clock, in milliseconds since the Unix epoch: comparable across devices. */
@JvmInline
value class WallTime(val epochMillis: Long) {
    /** Seconds from [other] to this instant (negative when this one is earlier). */
    fun timeIntervalSince(other: WallTime): Double = (epochMillis - other.epochMillis) / 1000.0

    /**
     * Rounded to the nearest millisecond, e.g. 0.25 s adds 250 ms.
     */
    operator fun plus(seconds: Double): WallTime = WallTime(epochMillis + Math.round(seconds * 1000.0))
}
