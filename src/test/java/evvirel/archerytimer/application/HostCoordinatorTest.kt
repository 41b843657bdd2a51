package evvirel.archerytimer.application

import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class HostCoordinatorTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the host's other coroutines; the scope
     * is cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val idle = TimerSnapshot(TimerPhase.waiting, "p", "Preset", WallTime(1_000))
    private val snapshots = MutableStateFlow(idle)
    /**
     * This is completed by the first action the host performs, so a test can check that none was
     * performed.
     */
    private val performed = CompletableDeferred<TimerAction>()
    private val host = HostCoordinator(
        Uuid.random(), PeerDescriptor.Kind.mac, MutableStateFlow("Range"), InetAddress.getByName("127.0.0.1"), snapshots, SystemClock(),
        perform = { performed.complete(it) },
        assign = {},
        scope = scope,
    )

    @After
    fun tearDown() {
        host.stopAdvertising()
        scope.cancel()
    }

    /** A remote socket speaking the line protocol. */
    private inner class Client(code: String?) : AutoCloseable {
        /**
         * startAdvertising must have run first, since this connects to the host's current port;
         * the 5 s read timeout turns a silent host into a failed test.
         */
        val socket = Socket("127.0.0.1", host.portFlow.value).apply { soTimeout = 5_000 }
        private val reader = socket.getInputStream().bufferedReader()

        init {
            // A null code opens the socket without sending a hello.
            code?.let { send(SyncMessage.Hello(Uuid.random(), it, "Remote")) }
        }

        fun send(message: SyncMessage) = socket.getOutputStream().write((message.encode() + "\n").toByteArray())

        fun receive(): SyncMessage? = reader.readLine()?.let(SyncMessage::decode)

        override fun close() = socket.close()
    }

    /**
     * Gives a different four-digit code by adding one with wrap-around, e.g. "0042" becomes "0043"
     * and "9999" becomes "0000".
     */
    private fun wrong(code: String) = ((code.toInt() + 1) % 10_000).toString().padStart(4, '0')

    @Test
    fun theRemotesWithTheCodeAreCounted() = runBlocking {
        host.startAdvertising()
        Client(host.pairingCodeFlow.value!!).use { client ->
            assertEquals(SyncMessage.Welcome, client.receive())
            // The count is updated asynchronously after the welcome, so it is awaited rather than
            // asserted.
            withTimeout(5_000) { host.remotesFlow.first { it == 1 } }
        }
        // Leaving use closes the socket, after which the count must drop back to zero.
        withTimeout(5_000) { host.remotesFlow.first { it == 0 } }
        Unit
    }

    @Test
    fun wrongOrStaleCodeIsRefused() {
        host.startAdvertising()
        val old = host.pairingCodeFlow.value!!
        Client(wrong(old)).use { client ->
            assertEquals(SyncMessage.Refused, client.receive())
            // After refusing, the host closes the connection, so the next read reaches end of
            // stream.
            assertNull(client.receive())
        }
        host.regeneratePairingCode()
        // The new code may by chance equal the old one, and in that case the stale-code check is
        // skipped.
        if (host.pairingCodeFlow.value != old) Client(old).use { assertEquals(SyncMessage.Refused, it.receive()) }
        assertFalse(performed.isCompleted)
    }

    @Test
    fun stoppingClosesTheListenerAndTheConnections() = runBlocking {
        host.startAdvertising()
        val port = host.portFlow.value
        Client(host.pairingCodeFlow.value!!).use { client ->
            assertEquals(SyncMessage.Welcome, client.receive())
            host.stopAdvertising()
            assertFalse(host.isAdvertisingFlow.value)
            // Drains until the host closes the socket; readLine returning null ends the loop,
            // while a read timeout fails the test.
            while (client.receive() != null) Unit
        }
        // the JDK closes a listener blocked in accept a moment after close() returns
        withTimeout(5_000) {
            // Probes the old port until connecting fails; each probe that connects means the
            // listener is still open.
            while (true) try { Socket("127.0.0.1", port).close(); delay(10) } catch (_: ConnectException) { break }
        }
    }
}
