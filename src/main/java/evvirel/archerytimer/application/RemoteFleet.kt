package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The timers this device drives, all at once: the first connected one leads what the remote screen shows. */
class RemoteFleet(
    private val ownId: Uuid,
    private val ownName: () -> String,
    private val clock: ClockPort,
    private val scope: CoroutineScope,
    /** Keeps a code the host with this id took. */
    private val remember: (code: String, id: Uuid) -> Unit,
) {
    data class Member(val peer: PeerDescriptor, val session: RemoteSession)

    private val _members = MutableStateFlow<List<Member>>(emptyList())
    val membersFlow: StateFlow<List<Member>> = _members.asStateFlow()
    val members: List<Member> get() = _members.value

    /** [read] again whenever the members or any of their sessions change. */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun <T> watch(read: () -> T): Flow<T> = membersFlow.flatMapLatest { ms ->
        if (ms.isEmpty()) flowOf(Unit)
        else combine(ms.flatMap { listOf(it.session.linkFlow, it.session.snapshotFlow) }) { }
    }.map { read() }.distinctUntilChanged()

    /** Ids of the timers being connected to. */
    val connecting: StateFlow<Set<Uuid>> = watch {
        members.filter { it.session.link == RemoteSession.Link.connecting }.map { it.peer.id }.toSet()
    }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    /** Connects to [peer] with [code], or reconnects the member it already is. */
    @Synchronized
    fun connect(peer: PeerDescriptor, code: String) = put(peer).connect(code, peer)

    /** Reconnects the member of [peer] with its code, at [peer]'s address and port (the latest found). */
    @Synchronized
    fun retry(peer: PeerDescriptor) {
        // Does nothing for a peer that is not a member, and reuses the session's last code.
        if (members.any { it.peer.id == peer.id }) put(peer).let { it.connect(it.code, peer) }
    }

    /** The session of [peer]'s member, now holding [peer]; a new member if there is none. */
    private fun put(peer: PeerDescriptor): RemoteSession {
        val old = members.find { it.peer.id == peer.id }
        // The remember callback keeps the id of the peer the session was created for.
        val session = old?.session ?: RemoteSession(peer, ownId, ownName, clock, scope) { remember(it, peer.id) }
        // A replaced member keeps its position, so which timer leads does not change.
        _members.value = if (old == null) members + Member(peer, session) else members.map { if (it == old) Member(peer, session) else it }
        return session
    }

    @Synchronized
    fun disconnect(peer: PeerDescriptor) {
        // Sessions are closed before removal so their sockets do not stay open.
        members.filter { it.peer.id == peer.id }.forEach { it.session.close() }
        _members.value = members.filter { it.peer.id != peer.id }
    }

    @Synchronized
    fun disconnectAll() {
        members.forEach { it.session.close() }
        _members.value = emptyList()
    }

    /** Sends [action] to every connected timer. */
    fun perform(action: TimerAction) = members.forEach { it.session.perform(action) }

    fun clearFailures() = members.forEach { it.session.clearFailure() }

    private val connected get() = members.filter { it.session.link == RemoteSession.Link.connected }

    /** The first connected timer's session. */
    val lead: RemoteSession? get() = connected.firstOrNull()?.session
    val snapshot: TimerSnapshot? get() = lead?.snapshot
    val phase: TimerPhase get() = snapshot?.phase ?: TimerPhase.waiting
    val actions: List<TimerAction> get() = snapshot?.actions.orEmpty()
    val isRunning: Boolean get() = snapshot?.isRunning == true
    val pendingAction: TimerAction? get() = members.firstNotNullOfOrNull { it.session.pendingAction }
    val hasLostLink: Boolean get() = members.any { it.session.link == RemoteSession.Link.lost }
    val hasConnected: Boolean get() = connected.isNotEmpty()
    val failure: SyncError? get() = members.firstNotNullOfOrNull { it.session.failure }
    val failingPeer: PeerDescriptor? get() = members.find { it.session.failure != null }?.peer

    /** The connected timers are in different phases. */
    val isOutOfSync: Boolean get() = connected.mapNotNull { it.session.snapshot?.phase }.distinct().size > 1
    val isOutOfSyncFlow: Flow<Boolean> = watch { isOutOfSync }

    /** Now on the lead's clock. */
    private fun hostNow(): WallTime = clock.wallNow() + -(lead?.clockOffset ?: 0.0)

    /** Seconds until a pending automatic restart. */
    val restartSeconds: Int?
        get() = snapshot?.restartAt?.let { ceil(it.timeIntervalSince(hostNow())).toInt().coerceAtLeast(0) }

    /** The local instant from which whole seconds of the countdown turn. */
    val tickAnchor: WallTime
        get() {
            val s = snapshot ?: return clock.wallNow()
            // A pending restart takes precedence over the deadline. Adding the offset turns the
            // host instant into a local one, and with neither instant it is local now.
            return (s.restartAt ?: s.deadline ?: return clock.wallNow()) + (lead?.clockOffset ?: 0.0)
        }

    /** Whole seconds left of the lead's countdown, rounded up. */
    val displayedSeconds: Int
        get() = snapshot?.let { Countdown.displayedSeconds((it.secondsLeft(hostNow()) * 1000).roundToLong().milliseconds) } ?: 0
}
