/*
 * Reads a RemoteFleet's state once, at construction, into read-only values for Compose, so a
 * changed fleet needs a new FleetUi to show.
 */
package evvirel.archerytimer.ui

import androidx.compose.runtime.Immutable
import evvirel.archerytimer.application.RemoteFleet
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerSnapshot

/** Immutable Compose mirror of [RemoteFleet] and its members' sessions. */
@Immutable
class FleetUi(fleet: RemoteFleet) {
    /**
     * Each member's link and failure are read here, so later changes to a session show only in a
     * newly built FleetUi.
     */
    val members: List<MemberUi> = fleet.members.map {
        MemberUi(peer = it.peer, link = it.session.link, failure = it.session.failure, session = it.session)
    }

    val isEmpty: Boolean = members.isEmpty()
    val phase: TimerPhase = fleet.phase
    val actions: List<TimerAction> = fleet.actions
    val snapshot: TimerSnapshot? = fleet.snapshot
    val pendingAction: TimerAction? = fleet.pendingAction
    val isRunning: Boolean = fleet.isRunning
    /**
     * Only whether a restart time is set is kept, not its value; zero seconds still counts as
     * pending.
     */
    val isRestartPending: Boolean = fleet.restartSeconds != null
    val isOutOfSync: Boolean = fleet.isOutOfSync
    val hasLostLink: Boolean = fleet.hasLostLink
    val hasConnected: Boolean = fleet.hasConnected
    val failure: SyncError? = fleet.failure
    val failingPeer: PeerDescriptor? = fleet.failingPeer
    /**
     * Without a lead the offset falls back to 0.0, the same value as a lead with no offset.
     */
    val leadOffset: Double = fleet.lead?.clockOffset ?: 0.0

    /**
     * Matches on id alone, so a descriptor that differs in other fields still counts as connected;
     * an empty fleet gives false.
     */
    fun isConnected(peer: PeerDescriptor): Boolean = members.any { it.peer.id == peer.id }
}
