package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.SoundPort
import evvirel.archerytimer.domain.presets.TimerPhase
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/** What the session makes heard, as the settings allow: phase signals with sounds on, the last seconds with the voice too. */
class TimerSounds(private val port: SoundPort, private val settings: SettingsStore) {
    fun phaseBegins(phase: TimerPhase) {
        // The settings are read on each call, so switching sounds off takes effect at once.
        // Waiting never has a signal.
        if (settings.settings.soundsEnabled && phase != TimerPhase.waiting) port.tone(phase)
    }

    fun lastSecond(seconds: Int) {
        val s = settings.settings
        // The voice needs both switches on.
        if (s.soundsEnabled && s.voiceCountdownEnabled) port.speak(seconds)
    }
}

/**
 * Sound through the JDK's audio output, played one after another off the caller's thread: beeps per
 * phase (two for prep and rest, one for shoot and warning, three at the end); the JDK has no speech,
 * so each last second is a short high pip. Silent where there is no audio device.
 */
class JdkTones : SoundPort {
    /**
     * A single daemon thread plays the sounds in the order they are asked for and never keeps the
     * JVM alive.
     */
    private val player = Executors.newSingleThreadExecutor { Thread(it, "tones").apply { isDaemon = true } }

    override fun tone(phase: TimerPhase) {
        val beeps = when (phase) {
            TimerPhase.waiting -> 0
            TimerPhase.shoot, TimerPhase.warning -> 1
            TimerPhase.prep, TimerPhase.rest -> 2
            TimerPhase.end -> 3
        }
        // The warning beep is lower than the others.
        play(if (phase == TimerPhase.warning) 660.0 else 880.0, 300, beeps)
    }

    /**
     * Every last second gives the same pip, whatever the value of [seconds].
     */
    override fun speak(seconds: Int) = play(1320.0, 100, 1)

    private fun play(hz: Double, ms: Int, times: Int) = player.execute {
        // 8-bit signed, mono, little-endian at 22050 Hz, so one byte is one sample.
        val format = AudioFormat(RATE, 8, 1, true, false)
        // 300 ms gives 22050 × 300 / 1000 = 6615 samples, with an amplitude of 90 out of 127.
        val beep = ByteArray((RATE * ms / 1000).toInt()) { (sin(2 * PI * hz * it / RATE) * 90).toInt().toByte() }
        // The silence after each beep lasts half as long as the beep.
        val pause = ByteArray(beep.size / 2)
        try {
            AudioSystem.getSourceDataLine(format).use { line ->
                line.open(format)
                line.start()
                repeat(times) { line.write(beep, 0, beep.size); line.write(pause, 0, pause.size) }
                // drain waits until everything written is heard, so the next queued sound starts
                // only after this one.
                line.drain()
            }
        } catch (_: Exception) {
            // no audio device: nothing is heard
        }
    }

    private companion object {
        const val RATE = 22050f
    }
}
