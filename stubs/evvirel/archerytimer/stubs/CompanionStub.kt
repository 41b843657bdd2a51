package evvirel.archerytimer.stubs

import evvirel.archerytimer.domain.ports.CompanionLink
import evvirel.archerytimer.domain.ports.CompanionStatus

/**
 * Stands for a companion watch: a paired watch with the app installed whose session is not yet active.
 * It keeps its status: [reconnect] and [reactivate] activate the session and reach the watch.
 */
class CompanionStub : CompanionLink {
    @Volatile
    private var status = CompanionStatus(isPaired = true, isAppInstalled = true, isSupported = true)

    override suspend fun status(): CompanionStatus = status

    override suspend fun reconnect(): CompanionStatus {
        status = status.copy(isActivated = true, isReachable = true, lastError = null)
        return status
    }

    override suspend fun reactivate() {
        reconnect()
    }
}
