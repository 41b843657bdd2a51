package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteFleetTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val clock = object : ClockPort {
        override val now get() = TimeSource.Monotonic.markNow()
        override fun wallNow() = WallTime(System.currentTimeMillis())
    }
    private val remembered = mutableListOf<Pair<String, Uuid>>()
    private val fleet = RemoteFleet(Uuid.random(), { "Remote" }, clock, scope) { code, id -> remembered += code to id }

    private val actions = LinkedBlockingQueue<String>()
    private var host = Host(0)
    private val peer = PeerDescriptor(Uuid.random(), "Host", PeerDescriptor.Kind.mac, address = "127.0.0.1", port = host.server.localPort)

    /** A host speaking the wire on [port]: code 1234, answers each action with a snapshot. */
    private inner class Host(port: Int) : AutoCloseable {
        val server = ServerSocket(port, 5, loopback)
        val clients = mutableListOf<Socket>()

        init {
            thread(isDaemon = true) {
                while (true) {
                    val s = runCatching { server.accept() }.getOrNull()?.also { synchronized(clients) { clients += it } } ?: break
                    thread(isDaemon = true) { runCatching { serve(s) }; s.close() }
                }
            }
        }

        private fun serve(s: Socket) {
            val input = s.getInputStream().bufferedReader()
            val out = s.getOutputStream().bufferedWriter()
            fun send(m: SyncMessage) = out.run { write(m.encode() + "\n"); flush() }
            val hello = SyncMessage.decode(input.readLine()) as SyncMessage.Hello
            if (hello.code != "1234") return send(SyncMessage.Refused)
            send(SyncMessage.Welcome)
            send(snapshot(TimerPhase.waiting))
            while (true) {
                val m = SyncMessage.decode(input.readLine() ?: break)
                actions += m.toString()
                if (m is SyncMessage.Action) send(snapshot(TimerPhase.prep))
            }
        }

        override fun close() {
            server.close()
            synchronized(clients) { clients.forEach { it.close() } }
        }
    }

    private fun snapshot(phase: TimerPhase) =
        SyncMessage.Snapshot(TimerSnapshot(phase, "p", "P", clock.wallNow(), actions = listOf(TimerAction.start)))

    private fun <T> Flow<T>.await(ok: (T) -> Boolean) = runBlocking { withTimeout(5_000) { first(ok) } }

    @After
    fun tearDown() {
        fleet.disconnectAll()
        host.close()
        scope.cancel()
    }

    @Test
    fun theRightCodeConnectsAndActionsReachTheHost() {
        fleet.connect(peer, "1234")
        val session = fleet.members.single().session
        session.snapshotFlow.await { it != null }
        assertEquals(RemoteSession.Link.connected, session.link)
        assertEquals(listOf("1234" to peer.id), remembered)
        assertEquals(TimerPhase.waiting, fleet.phase)

        fleet.perform(TimerAction.start)
        assertEquals("Action(action=start)", actions.poll(5, TimeUnit.SECONDS))
        session.pendingActionFlow.await { it == null }
        assertEquals(TimerPhase.prep, fleet.phase)
    }

    @Test
    fun lineControlGivesSidesInTurnThroughTheSessions() {
        fleet.connect(peer, "1234")
        fleet.members.single().session.linkFlow.await { it == RemoteSession.Link.connected }
        val line = LineControl(fleet, scope)
        val other = Uuid.random()
        line.chooseStarter(LineLabel.CD, listOf(peer.id, other))
        assertEquals(mapOf(peer.id to LineLabel.CD, other to LineLabel.AB), line.rolesFlow.value)
        assertEquals("Line(line=CD)", actions.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun theHostGoingAwayLosesTheLinkAndRetryBringsItBack() {
        fleet.connect(peer, "1234")
        val session = fleet.members.single().session
        session.linkFlow.await { it == RemoteSession.Link.connected }
        host.close()
        session.linkFlow.await { it == RemoteSession.Link.lost }
        assertEquals(SyncError.notConnected, fleet.failure)
        assertEquals(true, fleet.hasLostLink)

        host = Host(peer.port)
        fleet.retry(peer)
        session.linkFlow.await { it == RemoteSession.Link.connected }
        assertEquals(null, fleet.failure)
    }

    @Test
    fun aWrongCodeIsRefused() {
        fleet.connect(peer, "9999")
        fleet.members.single().session.linkFlow.await { it == RemoteSession.Link.lost }
        assertEquals(true, fleet.failure?.isRefusedCode())
        assertEquals(peer, fleet.failingPeer)
        assertEquals(emptyList<Pair<String, Uuid>>(), remembered)
    }

    @Test
    fun discoveryFindsASharingHost() {
        val dns = JmDNS.create(loopback, "host")
        try {
            val txt = mapOf("id" to peer.id.toString(), "name" to "Host", "kind" to "mac", "busy" to "1")
            dns.registerService(ServiceInfo.create(SyncMessage.SERVICE_TYPE, "Host", peer.port, 0, 0, txt))
            val browser = PeerBrowser(loopback, scope)
            browser.shown(true)
            val found = browser.peers.await { it.isNotEmpty() }.single()
            assertEquals(peer.copy(isBusy = true), found)
            browser.shown(false)
        } finally {
            dns.close()
        }
    }
}
