/*
 * Checks the session state machine against a test clock. Each step moves the clock, then advances
 * the immutable state or performs an action on it, and the test compares the resulting phase,
 * remaining time and offered actions. The helper after and the now getter read the same
 * TestTimeSource, so every mark taken after a move sees the new time. The cases cover deadlines,
 * pause, skip and next, automatic restart, lines taking turns in competition, hold drills with
 * repetitions, and the rounding of the displayed countdown.
 */
package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction.*
import evvirel.archerytimer.domain.sync.LineLabel.AB
import evvirel.archerytimer.domain.sync.LineLabel.CD
import evvirel.archerytimer.domain.sync.Repetition
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest {
    private val time = TestTimeSource()
    /**
     * The indoor preset, looked up by its id with no other settings changed; tests that need other
     * options copy this config.
     */
    private val indoor = SessionConfig(PresetCatalog.presets.first { it.id == PresetCatalog.INDOOR })
    /**
     * A getter, so each read marks the clock as it stands at that moment rather than when the test
     * began.
     */
    private val now get() = time.markNow()

    /**
     * Moves the clock by s seconds first and only then advances, so the state sees that time as
     * already passed; with c given, the same config drives the advance.
     */
    private fun SessionState.after(s: Int, c: SessionConfig = indoor): SessionState {
        time += s.seconds
        return advance(now, c)
    }

    @Test
    fun runsThroughItsPhasesByDeadlines() {
        var s = indoor.initial()
        assertEquals(TimerPhase.waiting to listOf(start), s.phase to AvailableActions.actions(s, indoor))
        s = s.perform(start, now, indoor)
        assertEquals(TimerPhase.prep to listOf(pause, skip, reset), s.phase to AvailableActions.actions(s, indoor))
        // The ten seconds of prep run out, so shoot begins with its full 90 seconds.
        s = s.after(10)
        assertEquals(TimerPhase.shoot to listOf(pause, next, reset), s.phase to AvailableActions.actions(s, indoor))
        assertEquals(90.seconds, s.remaining(now))
        // 95 seconds is 5 past the 90 shown, so the state is already in warning, with 25 seconds
        // left.
        s = s.after(95)
        assertEquals(TimerPhase.warning to 25.seconds, s.phase to s.remaining(now))
        s = s.after(25)
        assertTrue(s.activity is Activity.holdingZero && s.isWaitingOnDeadline)
        assertEquals(0.seconds to listOf(reset), s.remaining(now) to AvailableActions.actions(s, indoor))
        s = s.after(2)
        assertEquals(TimerPhase.end to Activity.idle, s.phase to s.activity)
        assertEquals(listOf(restart, close), AvailableActions.actions(s, indoor))
        assertEquals(TimerPhase.waiting, s.perform(close, now, indoor).phase)
        // A late wake-up follows every deadline passed, each from the one before.
        s = indoor.initial().perform(start, now, indoor).after(132)
        assertEquals(TimerPhase.end, s.phase)
        // An action not offered changes nothing.
        assertEquals(s, s.perform(pause, now, indoor))
    }

    @Test
    fun pauseKeepsTheRemainingTime() {
        var s = indoor.initial().perform(start, now, indoor).after(15)
        s = s.perform(pause, now, indoor)
        assertEquals(listOf(resume, reset), AvailableActions.actions(s, indoor))
        // 15 seconds after start is 5 seconds into shoot, so 85 remain, and 500 seconds spent
        // paused leave that unchanged.
        val left = s.after(500).remaining(now)
        assertEquals(85.seconds, left)
        // After resuming, 110 seconds use the 85 left of shoot and 25 of warning, which then shows
        // 5.
        s = s.perform(resume, now, indoor).after(110)
        assertEquals(TimerPhase.warning to 5.seconds, s.phase to s.remaining(now))
    }

    @Test
    fun skipAndNextMoveOnNow() {
        // A skip 3 seconds into prep starts shoot at once with its full time.
        var s = indoor.initial().perform(start, now, indoor).after(3).perform(skip, now, indoor)
        assertEquals(TimerPhase.shoot to 90.seconds, s.phase to s.remaining(now))
        s = s.perform(next, now, indoor)
        assertEquals(TimerPhase.end, s.phase)
    }

    @Test
    fun restartsByItselfAfterTheDelay() {
        val c = indoor.copy(autoRestart = true, restartDelay = 15.seconds)
        // 132 seconds bring the end, and with auto-restart a pending restart that counts down the
        // 15-second delay.
        var s = c.initial().perform(start, now, c).after(132, c)
        assertTrue(s.activity is Activity.restartPending)
        assertEquals(TimerPhase.end to 15.seconds, s.phase to s.remaining(now))
        // Woken 4 s late: the new end started when the delay ran out.
        s = s.after(19, c)
        // 19 seconds is 4 past the delay, so the new end's 10-second prep shows 6, and round moves
        // to 1.
        assertEquals(TimerPhase.prep to 6.seconds, s.phase to s.remaining(now))
        assertEquals(1, s.round)
        s = s.perform(reset, now, c)
        assertEquals(Activity.idle to TimerPhase.waiting, s.activity to s.phase)
    }

    @Test
    fun linesTakeTurnsAndSwapEachEnd() {
        val c = indoor.copy(isCompetition = true)
        var s = c.initial()
        // Before any start, AB is up next and both lines stand by.
        assertEquals(listOf(true, true, true, false), listOf(s.isUpNext(AB), s.standsBy(AB), s.standsBy(CD), s.isUpNext(CD)))
        s = s.perform(start, now, c).after(10, c)
        assertEquals(AB to TimerPhase.shoot, s.line to s.phase)
        // Once AB shoots it no longer stands by, and CD is up next.
        assertEquals(listOf(false, true, true), listOf(s.standsBy(AB), s.standsBy(CD), s.isUpNext(CD)))
        // In competition, next hands over to CD's prep rather than ending.
        s = s.perform(next, now, c)
        assertEquals(CD to TimerPhase.prep, s.line to s.phase)
        assertEquals(listOf(true, false, false), listOf(s.hasShotOut(AB), s.hasShotOut(CD), s.standsBy(AB)))
        // 130 seconds take CD through prep, shoot and warning to zero; 2 more reach the end.
        s = s.after(130, c).after(2, c)
        assertEquals(listOf(restart, standby, close), AvailableActions.actions(s, c))
        // For bare displays, close is dropped from the offered actions.
        assertEquals(listOf(restart), AvailableActions.forBareDisplays(listOf(restart, close)))
        s = s.perform(standby, now, c)
        // Standby after the end swaps the order, so CD goes first next time.
        assertEquals(listOf(true, false), listOf(s.isUpNext(CD), s.isUpNext(AB)))
        assertEquals(listOf(CD, AB), s.steps.mapNotNull { it.line }.distinct())
        // Without competition mode, no line is assigned.
        assertEquals(null to null, indoor.initial().lineLabel(AB) to indoor.initial().line)
    }

    @Test
    fun holdDrillsRestBetweenRepetitions() {
        // The strength preset, forced to two repetitions.
        val c = SessionConfig(PresetCatalog.presets.first { it.id == PresetCatalog.STRENGTH }.copy(repetitions = 2))
        assertEquals(
            listOf(TimerPhase.prep, TimerPhase.shoot, TimerPhase.rest, TimerPhase.shoot) to listOf(1, 1, 2, 2),
            c.steps(0).map { it.phase } to c.steps(0).map { it.repetition!!.index },
        )
        // 25 seconds after start, the session is in the second of two repetitions.
        assertEquals(Repetition(2, 2), c.initial().perform(start, now, c).after(25, c).repetition)
    }

    @Test
    fun countdownShowsWholeSecondsRoundedUp() {
        // Partial seconds round up: 1 ms shows 1 and 119.001 s shows 120, while exactly 0 shows 0.
        assertEquals(listOf(0, 1, 1, 120), listOf(0.seconds, 1.milliseconds, 1.seconds, 119001.milliseconds).map(Countdown::displayedSeconds))
    }
}
