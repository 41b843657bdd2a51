/*
 * Drives TimerSession on coroutine-test virtual time. session() builds a session whose monotonic
 * and wall clocks both read the test scheduler, runs it in backgroundScope and routes sounds into
 * the heard list. after() advances virtual time and runs due tasks, so phase changes can be
 * checked at exact seconds. The tests cover settings reaching the session, the full run, pause,
 * warning, end and automatic restart cycle, and the sound switches.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.SoundPort
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.presets.TimerPhase.*
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TimerSessionTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Lazy so that the temporary folder rule has created its root before the path is resolved.
     */
    private val store by lazy { SettingsStore(dir.root.toPath().resolve("settings.properties")) }
    private val change by lazy { ApplySettings(store) }
    private val heard = mutableListOf<String>()
    private val sound = object : SoundPort {
        override fun tone(phase: TimerPhase) { heard += "$phase" }
        override fun speak(seconds: Int) { heard += "$seconds" }
    }

    /** A session on the test's virtual clock. */
    private fun TestScope.session() = TimerSession(object : ClockPort {
        override val now get() = testScheduler.timeSource.markNow()
        override fun wallNow() = WallTime(testScheduler.currentTime)
    }, backgroundScope, store, TimerSounds(sound, store))

    private fun TestScope.after(d: Duration) {
        advanceTimeBy(d)
        // runCurrent also runs tasks due exactly at the new time, which advanceTimeBy leaves
        // pending.
        runCurrent()
    }

    @Test
    fun choosingAndEditingAPresetReachesTheSession() = runTest {
        val session = session()
        change.select("outdoor")
        change.edit(PresetCatalog.presets.first { it.id == "outdoor" }.copy(prepTime = 20))
        change { it.copy(competitionMode = true, autoRestart = true, autoRestartDelay = 30) }
        // Settings changes reach the session through coroutines, so they are run before the
        // checks.
        runCurrent()
        assertEquals("outdoor", session.config.preset.id)
        assertEquals(20.seconds, session.remaining)
        assertTrue(session.isCompetitionFlow.value && session.config.autoRestart)
        assertEquals(30.seconds, session.config.restartDelay)
        // A second session built on the same store starts with the same config.
        assertEquals(session.config, session().config)
    }

    @Test
    fun runsPausesResumesEndsAndRestartsByItself() = runTest {
        change { it.copy(autoRestart = true, autoRestartDelay = 5) } // indoor: prep 10, shoot 90, warning 30
        val session = session()
        session.primaryAction()
        assertEquals(prep, session.phase)
        after(10.seconds)
        assertEquals(shoot, session.phase)
        after(50.seconds)
        // Pauses with 90 − 50 = 40 s of shoot time left; the 100 s that follow must not change it.
        session.primaryAction()
        after(100.seconds)
        assertEquals(40.seconds, session.remaining)
        // Resuming and running 40 s more reaches the warning phase, whose deadline lies 30 s after
        // the snapshot's sent time.
        session.primaryAction()
        after(40.seconds)
        assertEquals(warning, session.phase)
        assertEquals(30.0, session.snapshotFlow.value.deadline!!.timeIntervalSince(session.snapshotFlow.value.sentAt), 0.0)
        // 32 s passes the 30 s warning into end with a restart pending; the 5 s restart delay then
        // starts prep again with the round counter at 1.
        after(32.seconds)
        assertEquals(end, session.phase)
        assertTrue(session.state.activity is Activity.restartPending)
        after(5.seconds)
        assertEquals(prep, session.phase)
        assertEquals(1, session.state.round)
    }

    @Test
    fun soundsFollowTheirSwitches() = runTest {
        change { it.copy(voiceCountdownEnabled = true) }
        val session = session()
        session.primaryAction()
        after(10.seconds)
        // A tone for prep, a voice for each of the last three seconds of prep, then a tone for
        // shoot.
        assertEquals(listOf("prep", "3", "2", "1", "shoot"), heard)
        change { it.copy(soundsEnabled = false) }
        session.reset()
        session.primaryAction()
        after(10.seconds)
        // With sounds off, the reset and the rerun add nothing to the five entries heard before.
        assertEquals(5, heard.size)
    }
}
