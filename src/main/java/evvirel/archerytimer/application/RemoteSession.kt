/*
 * Drives one TCP link to a host timer that speaks newline-separated SyncMessages. connect closes
 * any earlier link, then on an IO coroutine dials the peer, sends Hello with the code and reads
 * replies. A Welcome marks the link connected, queues the stored line, reports the code, and
 * starts a writer that drains the outbox. perform and assign only queue messages into that outbox.
 * Each Snapshot updates snapshot and clock offset and clears the pending action. Errors finish
 * through end, which records a SyncError unless close cancelled the job first.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerSnapshot
import java.io.IOException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid

/** The link to one timer this device drives: says Hello with the code, then follows the host's snapshots. */
class RemoteSession internal constructor(
    peer: PeerDescriptor,
    private val ownId: Uuid,
    private val ownName: () -> String,
    private val clock: ClockPort,
    private val scope: CoroutineScope,
    /** Called with the code once the host has taken it. */
    private val welcomed: (String) -> Unit,
) {
    /**
     * idle before the first connect and after close. connecting until Welcome, connected after it.
     * lost once end has recorded a failure.
     */
    enum class Link { idle, connecting, connected, lost }

    private val _peer = MutableStateFlow(peer)
    private val _link = MutableStateFlow(Link.idle)
    private val _snapshot = MutableStateFlow<TimerSnapshot?>(null)
    private val _failure = MutableStateFlow<SyncError?>(null)
    private val _pendingAction = MutableStateFlow<TimerAction?>(null)
    private val _clockOffset = MutableStateFlow(0.0)

    val peerFlow: StateFlow<PeerDescriptor> = _peer.asStateFlow()
    val linkFlow: StateFlow<Link> = _link.asStateFlow()
    val snapshotFlow: StateFlow<TimerSnapshot?> = _snapshot.asStateFlow()
    val failureFlow: StateFlow<SyncError?> = _failure.asStateFlow()
    /** The action sent and not yet answered by a snapshot. */
    val pendingActionFlow: StateFlow<TimerAction?> = _pendingAction.asStateFlow()
    /** Seconds the local wall clock is ahead of the host's. */
    val clockOffsetFlow: StateFlow<Double> = _clockOffset.asStateFlow()

    val peer: PeerDescriptor get() = _peer.value
    val link: Link get() = _link.value
    val snapshot: TimerSnapshot? get() = _snapshot.value
    val failure: SyncError? get() = _failure.value
    val pendingAction: TimerAction? get() = _pendingAction.value
    val clockOffset: Double get() = _clockOffset.value

    /** The code given last. */
    var code = ""
        private set
    /**
     * Kept across reconnections, so each Welcome sends the line again.
     */
    private var line: LineLabel? = null
    private var job: Job? = null
    private var socket: Socket? = null
    /**
     * Unlimited, so trySend from perform and assign never fails for lack of room while the channel
     * is open. It is closed by close and by the job's finally block.
     */
    private var outbox: Channel<SyncMessage>? = null

    /** Connects afresh to [peer] with [code]. */
    @Synchronized
    internal fun connect(code: String, peer: PeerDescriptor = this.peer) {
        // Ends any previous job and socket first, so a session has at most one link. A fresh
        // channel and socket are made below because closed ones cannot be reused.
        close()
        this.code = code
        _peer.value = peer
        _link.value = Link.connecting
        _failure.value = null
        val out = Channel<SyncMessage>(Channel.UNLIMITED).also { outbox = it }
        val s = Socket().also { socket = it }
        job = scope.launch(Dispatchers.IO) {
            try {
                try {
                    // A peer with no address throws here and ends as unreachable. The connect wait
                    // is 5,000 ms.
                    s.connect(InetSocketAddress(peer.address ?: throw IOException("no address"), peer.port), 5_000)
                } catch (e: NoRouteToHostException) {
                    return@launch end(SyncError.noRoute)
                } catch (e: SocketTimeoutException) {
                    return@launch end(SyncError.unanswered)
                } catch (e: IOException) {
                    return@launch end(SyncError.unreachable)
                }
                // While waiting for Welcome, a host that accepts but stays quiet for 10 s ends the
                // link as silent.
                s.soTimeout = 10_000
                val reader = s.getInputStream().bufferedReader()
                val writer = s.getOutputStream().bufferedWriter()
                fun send(m: SyncMessage) = writer.run { write(m.encode() + "\n"); flush() }
                send(SyncMessage.Hello(ownId, code, ownName()))
                while (true) {
                    // A null line means the host closed the stream. The loop breaks and the link
                    // ends as notConnected.
                    when (val m = SyncMessage.decode(reader.readLine() ?: break)) {
                        SyncMessage.Welcome -> {
                            // After Welcome the timeout is removed, because a live host may send
                            // nothing while its snapshot does not change.
                            s.soTimeout = 0
                            _link.value = Link.connected
                            // Queued before the writer starts, so the line goes out first.
                            line?.let { out.trySend(SyncMessage.Line(it)) }
                            welcomed(code)
                            // If a write fails, closing the socket makes the blocked readLine
                            // throw, which ends the link as notConnected.
                            launch {
                                try {
                                    for (next in out) send(next)
                                } catch (_: IOException) {
                                    s.close()
                                }
                            }
                        }
                        SyncMessage.Refused -> return@launch end(SyncError.rejected)
                        is SyncMessage.Snapshot -> {
                            // For example, local wall 100.3 s and sentAt 100.0 s give an offset of
                            // 0.3 s, network delay included.
                            _clockOffset.value = clock.wallNow().timeIntervalSince(m.snapshot.sentAt)
                            _snapshot.value = m.snapshot
                            // Any snapshot counts as the answer to the pending action.
                            _pendingAction.value = null
                        }
                        else -> Unit
                    }
                }
                end(SyncError.notConnected)
            } catch (e: SocketTimeoutException) {
                end(SyncError.silent)
            } catch (e: IOException) {
                end(SyncError.notConnected)
            } finally {
                out.close()
                s.close()
            }
        }
    }

    /** The link ends with [error] unless it was closed on purpose. */
    private fun CoroutineScope.end(error: SyncError) {
        // When close cancelled the job, isActive is false, so no failure is recorded and the link
        // stays idle as close left it.
        if (!isActive) return
        _failure.value = error
        _pendingAction.value = null
        _link.value = Link.lost
        // Cancelling the job also stops the writer child.
        coroutineContext[Job]?.cancel()
    }

    /** Sends [action] to the host while connected. */
    @Synchronized
    internal fun perform(action: TimerAction) {
        // Actions given while not connected are dropped, and no pending action is set.
        if (link != Link.connected) return
        _pendingAction.value = action
        outbox?.trySend(SyncMessage.Action(action))
    }

    /** Gives the host timer [line], now and after every reconnection. */
    @Synchronized
    internal fun assign(line: LineLabel?) {
        this.line = line
        // When not connected, the line is only stored, and the next Welcome sends it.
        if (link == Link.connected) outbox?.trySend(SyncMessage.Line(line))
    }

    internal fun clearFailure() {
        _failure.value = null
    }

    /** Ends the link on purpose. */
    @Synchronized
    internal fun close() {
        job?.cancel()
        // Closing the socket is what unblocks a readLine that is waiting. The IOException that
        // follows reaches end, which finds the job inactive and does nothing.
        socket?.close()
        outbox?.close()
        _pendingAction.value = null
        _link.value = Link.idle
    }
}
