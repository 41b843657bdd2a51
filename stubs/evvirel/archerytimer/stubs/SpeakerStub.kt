// Stand-in for the machine's speaker and a speech engine, which this machine lacks: instead of sounding,
// it records what would be heard (and prints it to stderr). The program's start attaches it by a setting.
package evvirel.archerytimer.stubs

import evvirel.archerytimer.domain.ports.SoundPort
import evvirel.archerytimer.domain.presets.TimerPhase
import java.util.Collections

/** Records each tone and spoken second, in order, as "tone shoot" or "say 3". */
class RecordedSound : SoundPort {
    val heard: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun tone(phase: TimerPhase) = hear("tone $phase")

    override fun speak(seconds: Int) = hear("say $seconds")

    private fun hear(what: String) {
        heard += what
        System.err.println("sound: $what")
    }
}
