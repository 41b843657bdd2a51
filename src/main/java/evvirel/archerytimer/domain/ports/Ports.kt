package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.stats.StatEvent

/** Keeps the display awake between [begin] and [end]. */
interface IdlePort {
    /**
     * Each begin is followed by one end; DesktopPlatform calls end only after a begin.
     */
    fun begin()

    fun end()
}

/** A companion watch. */
interface CompanionLink {
    /**
     * This may suspend while the watch is asked.
     */
    suspend fun status(): CompanionStatus

    /** Tries the link again. */
    suspend fun reactivate()
}

/** How the companion watch stands. */
data class CompanionStatus(
    val isPaired: Boolean = false,
    val isAppInstalled: Boolean = false,
    val isActivated: Boolean = false,
    val isReachable: Boolean = false,
    val lastError: SyncError? = null,
    val isSupported: Boolean = false,
)

/** Counts the user's taps on outside links. */
interface StatsPort {
    fun record(event: StatEvent)
}

/** A [StatsPort] that records nothing. */
class SilentStats : StatsPort {
    /**
     * Every event is dropped.
     */
    override fun record(event: StatEvent) = Unit
}
