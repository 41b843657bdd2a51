package evvirel.archerytimer.stubs

import evvirel.archerytimer.domain.ports.IdlePort

/**
 * Stands for the operating system's power manager, which keeps a desktop awake: it shows each claim
 * of the display and its release (a line on stderr).
 */
class AwakeStub : IdlePort {
    override fun begin() = System.err.println("power stand-in: the display is kept awake")

    override fun end() = System.err.println("power stand-in: the display may sleep again")
}
