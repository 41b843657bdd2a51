/*
 * Polls the companion's status forever, passing each reading to the callback and then waiting one
 * period.
 */
package evvirel.archerytimer.ui

import evvirel.archerytimer.domain.ports.CompanionLink
import evvirel.archerytimer.domain.ports.CompanionStatus
import kotlinx.coroutines.delay
import kotlin.time.Duration

suspend fun pollCompanionStatus(
    read: (CompanionStatus) -> Unit,
    companion: CompanionLink,
    period: Duration,
) {
    // Only cancellation at delay or an exception thrown by status or read ends this loop.
    while (true) {
        read(companion.status())
        delay(period)
    }
}
