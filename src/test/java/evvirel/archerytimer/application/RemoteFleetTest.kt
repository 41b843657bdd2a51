/*
 * Tests RemoteFleet against real HostCoordinator listeners on loopback. A host is started at
 * construction; its perform records the action and moves its snapshot to prep, and its assign
 * records the label. Each test connects the fleet with a peer descriptor and code, then waits on
 * session flows with a 5 s limit before asserting. The tests cover the answer to an action, the
 * remaining time when joining mid-phase, a group choice across two driven TimerSessions, line
 * roles, link loss through an inner Relay that can cut connections, and a refused code.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerSnapshot
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteFleetTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val clock = SystemClock()
    private val idle = TimerSnapshot(TimerPhase.waiting, "p", "Preset", clock.wallNow())
    private val snapshots = MutableStateFlow(idle)
    /**
     * This holds what the host's callbacks received; a null assignment is recorded as "none",
     * since the queue takes no nulls.
     */
    private val received = LinkedBlockingQueue<Any>()
    private val hostId = Uuid.random()
    /**
     * The host is started at construction, so the code and port read below come from a listening
     * host.
     */
    private val host = HostCoordinator(
        hostId, PeerDescriptor.Kind.mac, MutableStateFlow("Range"), loopback, snapshots, clock,
        perform = { received += it; snapshots.value = idle.copy(phase = TimerPhase.prep) },
        assign = { received += it ?: "none" },
        scope = scope,
    ).apply { startAdvertising() }
    private val code = host.pairingCodeFlow.value!!
    private val peer = PeerDescriptor(hostId, "Range", PeerDescriptor.Kind.mac, address = "127.0.0.1", port = host.portFlow.value)
    private val remembered = mutableListOf<Pair<String, Uuid>>()
    /**
     * The callback collects the codes the fleet remembers, which aWrongCodeIsRefused expects to
     * stay empty.
     */
    private val fleet = RemoteFleet(Uuid.random(), { "Remote" }, clock, scope) { code, id -> remembered += code to id }

    /**
     * Blocks the test thread until the flow emits a matching value, and fails after 5 s.
     */
    private fun <T> Flow<T>.await(ok: (T) -> Boolean) = runBlocking { withTimeout(5_000) { first(ok) } }

    @After
    fun tearDown() {
        fleet.disconnectAll()
        host.stopAdvertising()
        scope.cancel()
    }

    @Test
    fun theFleetShowsTheHostsAnswerToAnAction() {
        fleet.connect(peer, code)
        val session = fleet.members.single().session
        session.linkFlow.await { it == RemoteSession.Link.connected }
        fleet.perform(TimerAction.start)
        session.snapshotFlow.await { it?.phase == TimerPhase.prep }
        assertEquals(TimerPhase.prep, fleet.phase)
    }

    @Test
    fun aRemoteJoiningMidPhaseCountsTheHostsRemainingTime() {
        // The phase began 25 s ago with a 90 s deadline, so a joining remote should show 90 − 25 =
        // 65 s, within one second.
        val changed = clock.wallNow() + -25.0
        snapshots.value = idle.copy(phase = TimerPhase.shoot, isRunning = true, sentAt = changed, deadline = changed + 90.0)
        fleet.connect(peer, code)
        fleet.members.single().session.snapshotFlow.await { it != null }
        assertEquals(65.0, fleet.displayedSeconds.toDouble(), 1.0)
    }

    @Test
    fun theGroupPickedShootsFirstOnEveryDrivenTimer() {
        val dir = Files.createTempDirectory("driven")
        // Two sessions, each with its own settings file and competition mode on, and each driven
        // through its own host.
        val sessions = List(2) { i ->
            val store = SettingsStore(dir.resolve("$i.properties")).apply { update { it.copy(competitionMode = true) } }
            TimerSession(clock, scope, store) // the Indoor preset: AB and CD take turns
        }
        val hosts = sessions.map { s ->
            val id = Uuid.random()
            // The session's perform and assign are the host's callbacks, so actions and labels
            // arriving over each link reach that TimerSession.
            HostCoordinator(id, PeerDescriptor.Kind.mac, MutableStateFlow("T"), loopback, s.snapshotFlow, clock, s::perform, s::assign, scope)
                .apply { startAdvertising() }
                .also { fleet.connect(PeerDescriptor(id, "T", PeerDescriptor.Kind.mac, address = "127.0.0.1", port = it.portFlow.value), it.pairingCodeFlow.value!!) }
        }
        try {
            fleet.members.forEach { m -> m.session.linkFlow.await { it == RemoteSession.Link.connected } }
            // CD is chosen before the start, and each session must carry CD as its line label once
            // it is in prep.
            LineControl(fleet, scope).chooseGroup(LineLabel.CD)
            fleet.perform(TimerAction.start)
            for (s in sessions) {
                s.stateFlow.await { it.phase == TimerPhase.prep }
                assertEquals(LineLabel.CD, s.lineLabel)
            }
        } finally {
            // tearDown stops only the shared host, so these extra hosts are stopped here.
            hosts.forEach { it.stopAdvertising() }
        }
    }

    @Test
    fun lineControlGivesSidesInTurnThroughTheSessions() {
        fleet.connect(peer, code)
        fleet.members.single().session.linkFlow.await { it == RemoteSession.Link.connected }
        val line = LineControl(fleet, scope)
        val other = Uuid.random()
        // With CD starting on the fleet's peer, the other id gets AB, and the connected host's
        // assign receives CD.
        line.chooseStarter(LineLabel.CD, listOf(peer.id, other))
        assertEquals(mapOf(peer.id to LineLabel.CD, other to LineLabel.AB), line.rolesFlow.value)
        assertEquals(LineLabel.CD, received.poll(5, TimeUnit.SECONDS))
    }

    /** Passes the host's connections through, and can cut them while the host stays. */
    private inner class Relay : AutoCloseable {
        val server = ServerSocket(0, 5, loopback)
        val open: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

        init {
            // Each accepted client gets its own fresh connection to the host and two pump threads,
            // one for each direction; the loop ends once the server socket is closed and accept
            // fails.
            thread(isDaemon = true) {
                while (true) {
                    val a = runCatching { server.accept() }.getOrNull() ?: break
                    val b = Socket(loopback, host.portFlow.value)
                    open += listOf(a, b)
                    pump(a, b)
                    pump(b, a)
                }
            }
        }

        /**
         * Copies bytes until the stream ends or fails, then closes both sockets so that the
         * opposite pump stops too.
         */
        private fun pump(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().transferTo(to.getOutputStream()) }
            from.close()
            to.close()
        }

        /**
         * Closing the sockets drops the links while the host keeps listening, so a retry through
         * the relay can connect again.
         */
        fun cut() = open.forEach { it.close() }

        /**
         * The server is closed first, which ends the accept loop, and then the open links are cut.
         */
        override fun close() = server.close().also { cut() }
    }

    @Test
    fun aLostLinkIsRetriedAndTheHostGoingAwayLosesIt() = Relay().use { relay ->
        val relayed = peer.copy(port = relay.server.localPort)
        fleet.connect(relayed, code)
        val session = fleet.members.single().session
        session.linkFlow.await { it == RemoteSession.Link.connected }
        // Cutting the relay drops the link without stopping the host.
        relay.cut()
        session.linkFlow.await { it == RemoteSession.Link.lost }
        assertEquals(SyncError.notConnected, fleet.failure)
        assertEquals(true, fleet.hasLostLink)

        // A retry through the relay port reaches the host again, and the failure clears.
        fleet.retry(relayed)
        session.linkFlow.await { it == RemoteSession.Link.connected }
        assertEquals(null, fleet.failure)

        // Stopping the host now closes the link from the host's side, which must also read as
        // lost.
        host.stopAdvertising()
        session.linkFlow.await { it == RemoteSession.Link.lost }
        assertEquals(SyncError.notConnected, fleet.failure)
    }

    @Test
    fun aWrongCodeIsRefused() {
        // The code plus one, wrapped to four digits, never matches the host's code.
        fleet.connect(peer, ((code.toInt() + 1) % 10_000).toString().padStart(4, '0'))
        fleet.members.single().session.linkFlow.await { it == RemoteSession.Link.lost }
        assertEquals(true, fleet.failure?.isRefusedCode())
        assertEquals(peer, fleet.failingPeer)
        // A refused code is never remembered.
        assertEquals(emptyList<Pair<String, Uuid>>(), remembered)
    }
}
