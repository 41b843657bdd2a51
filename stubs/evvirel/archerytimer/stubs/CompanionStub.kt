package evvirel.archerytimer.stubs

import evvirel.archerytimer.domain.ports.CompanionLink
import evvirel.archerytimer.domain.ports.CompanionStatus
import evvirel.archerytimer.domain.ports.SyncError

/**
 * Stands for a companion watch, paired, whose session is not yet active. With the app installed
 * ([appInstalled], the setting `archerytimer.watch` "installed") [reactivate] activates the session
 * and reaches the watch; without it ("paired") it fails with an error.
 */
class CompanionStub(private val appInstalled: Boolean = true) : CompanionLink {
    @Volatile
    private var status = CompanionStatus(isPaired = true, isAppInstalled = appInstalled, isSupported = true)

    override suspend fun status(): CompanionStatus = status

    override suspend fun reactivate() {
        status = if (appInstalled) status.copy(isActivated = true, isReachable = true, lastError = null)
        else status.copy(lastError = SyncError.activationFailed("the watch app is not installed"))
    }
}
