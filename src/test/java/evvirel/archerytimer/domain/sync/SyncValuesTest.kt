/*
 * Round-trips the sync value types through their text forms and checks what each parser rejects:
 * pairing links, four-digit codes, device names and timer snapshots. Each test either builds a
 * value, encodes it and parses it back, or feeds malformed text and expects null or false.
 */
package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import kotlin.uuid.Uuid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncValuesTest {
    /**
     * A fresh UUID for each test instance, used as the link's id.
     */
    private val id = Uuid.random()

    @Test
    fun linkParsesBackToTheSameHost() {
        // The name carries & and =, which must survive the query encoding; parse also trims the
        // spaces and newline around the link.
        val link = PairingLink(id, "0420", "127.0.0.1", 50123, "Range & Co = 1", PeerDescriptor.Kind.mac)
        assertEquals(link, PairingLink.parse("  " + link.toUrl() + "\n"))
        // A link with null in every optional field still round-trips.
        val bare = PairingLink(id, null, null, 8080, null, null)
        assertEquals(bare, PairingLink.parse(bare.toUrl()))
    }

    @Test
    fun otherTextsAreNoLinks() {
        val good = PairingLink(id, "1234", null, 80, null, null).toUrl()
        // Empty text, a foreign URL, a code with a letter, port 70000, no port, a bad UUID and a
        // broken percent escape all give null.
        listOf(
            "", "hello", "https://example.org/pair?id=$id&port=80",
            good.replace("1234", "12a4"), good.replace("port=80", "port=70000"), good.replace("port=80", ""),
            good.replace(id.toString(), "not-a-uuid"), good.replace("code=1234", "code=%zz"),
        ).forEach { assertNull(it, PairingLink.parse(it)) }
    }

    @Test
    fun codeIsFourAsciiDigits() {
        assertTrue(PairingCode.isValid("0007"))
        // Arabic-Indic digits fail, because only ASCII digits count.
        listOf("123", "12345", "12 4", "١٢٣٤", "").forEach { assertFalse(it, PairingCode.isValid(it)) }
        repeat(50) { assertTrue(PairingCode.isValid(PairingCode.fresh())) }
    }

    @Test
    fun namesAreTrimmedAndCut() {
        assertEquals("Lane 3", DeviceName.trimmed("  Lane 3 \n"))
        assertEquals("", DeviceName.trimmed(null))
        assertEquals(DeviceName.MAX_LENGTH, DeviceName.trimmed("x".repeat(50)).length)
        // MAX_LENGTH - 1 letters plus a two-char emoji is one over the limit, and the emoji is
        // dropped whole rather than split.
        assertEquals("x".repeat(DeviceName.MAX_LENGTH - 1), DeviceName.trimmed("x".repeat(DeviceName.MAX_LENGTH - 1) + "\uD83C\uDFAF"))
    }

    @Test
    fun randomNameDiffersFromCurrent() {
        var current = ""
        repeat(100) {
            val next = DeviceName.random(PeerDescriptor.Kind.unknown, current)
            assertNotEquals(current, next)
            // Each random name is already trimmed.
            assertEquals(next, DeviceName.trimmed(next))
            current = next
        }
        assertTrue(DeviceName.random(PeerDescriptor.Kind.mac, "").endsWith(" Mac"))
    }

    @Test
    fun snapshotEncodesAndDecodesBack() {
        val sent = WallTime(1_700_000_000_000)
        val shot = TimerSnapshot(
            TimerPhase.shoot, "indoor", "Club & friends", sent, Repetition(2, 6), true,
            listOf(TimerAction.pause, TimerAction.skip), isRunning = true, deadline = sent + 12.5,
            remaining = 12.5, restartAt = null, lineLabel = LineLabel.CD,
        )
        val line = shot.encode()
        assertFalse(line.contains('\n'))
        assertEquals(shot, TimerSnapshot.decode(line))
        // The deadline is sent + 12.5, so 10 s later 2.5 remain; past the deadline the value stays
        // at 0.
        assertEquals(2.5, shot.secondsLeft(sent + 10.0), 1e-9)
        assertEquals(0.0, shot.secondsLeft(sent + 20.0), 1e-9)
        val idle = TimerSnapshot(TimerPhase.waiting, "outdoor", "presets.outdoor", sent, remaining = 40.0)
        assertEquals(idle, TimerSnapshot.decode(idle.encode()))
        // A snapshot that is not running reports its stored remaining time, whatever the clock
        // says.
        assertEquals(40.0, idle.secondsLeft(sent + 99.0), 1e-9)
        // The slash in 2/6 travels as %2F. An unknown phase, a repetition without its total or an
        // unknown action makes decode return null.
        listOf("", "phase=shoot", line.replace("phase=shoot", "phase=aim"), line.replace("rep=2%2F6", "rep=2"),
            line.replace("actions=pause", "actions=fly")).forEach { assertNull(it, TimerSnapshot.decode(it)) }
    }
}
