/*
 * Disconnects a peer through the fleet, and only after that suspending call returns, stores it as
 * pending.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.MutableState
import evvirel.archerytimer.domain.sync.PeerDescriptor

internal suspend fun disconnectPeer(
    container: AppContainerApi,
    peer: PeerDescriptor,
    pending: MutableState<PeerDescriptor?>
) {
    container.fleet.disconnect(peer)
    pending.value = peer
}
