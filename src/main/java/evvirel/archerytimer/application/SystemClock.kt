package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

/** The machine's clocks: monotonic for deadlines, the system time for other devices. */
class SystemClock : ClockPort {
    /**
     * A monotonic mark never jumps when the system time is set. Only its distance to another mark
     * from the same source means anything.
     */
    override val now: ComparableTimeMark get() = TimeSource.Monotonic.markNow()

    /**
     * These are milliseconds since the epoch, the one clock that other devices can compare with
     * their own.
     */
    override fun wallNow(): WallTime = WallTime(System.currentTimeMillis())
}
