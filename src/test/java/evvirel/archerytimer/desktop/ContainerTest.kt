/*
 * Runs two full AppContainers in one process on loopback, each with its own settings file, and
 * checks the path from sharing to discovery to a typed code to a remote action. The await helper
 * polls every 50 ms for up to 20 s, returns the first non-null read and fails on timeout.
 */
package evvirel.archerytimer.desktop

import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import java.net.InetAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ContainerTest {
    private val dir = Files.createTempDirectory("containers")
    private val local = InetAddress.getByName("127.0.0.1")
    private val a = AppContainer(dir.resolve("a.properties"), local)
    private val b = AppContainer(dir.resolve("b.properties"), local)

    @After
    fun tearDown() {
        a.close()
        b.close()
    }

    @Test
    fun aSharedTimerIsFoundAndDrivenWithItsCode() {
        // Surrounding spaces are trimmed from the name.
        a.rename("  Range A  ")
        assertEquals("Range A", a.deviceName)
        assertTrue(a.host.setSharing(true))
        val code = await("a pairing code") { a.host.pairingCode.value }

        b.deviceListShown(true)
        val peer = await("the shared timer found") { b.discoveredPeers.value.find { it.id == a.deviceId } }
        assertEquals("Range A", peer.name)
        b.connect(peer, code, typed = true)
        // takeIf turns false into null, so await keeps polling until the fleet has connected.
        await("the link") { b.fleet.hasConnected.takeIf { it } }
        // A typed code that connects is stored for that peer.
        assertEquals(code, b.knownCode(peer))

        b.fleet.perform(TimerAction.start)
        await("the action on the shared timer") { a.session.phase.takeIf { it != TimerPhase.waiting } }
    }

    private fun <T : Any> await(what: String, read: () -> T?): T {
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) {
            read()?.let { return it }
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
        // fail always throws; error only ends the function with a Nothing expression, since fail
        // returns Unit.
        error("unreachable")
    }
}
