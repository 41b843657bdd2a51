package evvirel.archerytimer.domain.session

/** What a user (or a remote) can ask of a timer. */
enum class TimerAction { start, skip, pause, resume, reset, next, restart, close, standby }
