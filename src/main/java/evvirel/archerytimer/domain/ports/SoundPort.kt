package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.presets.TimerPhase

/** What the timer makes heard: a signal when a phase begins, the last seconds of a countdown spoken. */
interface SoundPort {
    fun tone(phase: TimerPhase)

    /**
     * TimerSession calls this with seconds counting down from 3 to 1.
     */
    fun speak(seconds: Int)
}
