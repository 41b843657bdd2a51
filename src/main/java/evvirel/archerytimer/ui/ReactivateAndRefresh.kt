/*
 * Reactivates the companion and then writes its status into a Compose state holder.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState
import evvirel.archerytimer.domain.ports.CompanionLink
import evvirel.archerytimer.domain.ports.CompanionStatus

suspend fun reactivateAndRefreshStatus(
    companion: CompanionLink,
    statusState: MutableState<CompanionStatus?>,
) {
    companion.reactivate()
    // Reading only after reactivate lets the stored status reflect the reactivation.
    statusState.value = companion.status()
}
