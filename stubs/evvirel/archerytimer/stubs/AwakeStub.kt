package evvirel.archerytimer.stubs

import evvirel.archerytimer.domain.ports.IdlePort

/**
 * Stands for the operating system's power manager, which keeps a desktop awake: it only records the
 * claim ([claims] is how many begin() calls are not yet ended).
 */
class AwakeStub : IdlePort {
    @Volatile
    var claims = 0
        private set

    override fun begin() { claims++ }

    override fun end() { if (claims > 0) claims-- }
}
