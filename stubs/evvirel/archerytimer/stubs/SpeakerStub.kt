package evvirel.archerytimer.stubs

import evvirel.archerytimer.domain.ports.SoundPort
import evvirel.archerytimer.domain.presets.TimerPhase

/**
 * Stands for the machine's speaker and a speech engine, which this machine lacks: it shows each tone
 * and spoken second that would be heard (a line on stderr, "tone shoot" or "say 3").
 */
class SpeakerStub : SoundPort {
    override fun tone(phase: TimerPhase) = hear("tone $phase")

    override fun speak(seconds: Int) = hear("say $seconds")

    private fun hear(what: String) = System.err.println("speaker stand-in: $what")
}
