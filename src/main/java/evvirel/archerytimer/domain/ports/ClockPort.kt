package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark

/** The clocks: [now] is monotonic, for deadlines on this device; [wallNow] is shared with other devices. */
interface ClockPort {
    /**
     * A mark compares only with marks from the same source.
     */
    val now: ComparableTimeMark

    /**
     * The only clock that other devices share.
     */
    fun wallNow(): WallTime
}
