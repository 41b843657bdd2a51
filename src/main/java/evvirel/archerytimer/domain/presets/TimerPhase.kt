package evvirel.archerytimer.domain.presets

/** The phases a timer goes through: waiting before the start, then prep, shoot (its last seconds as warning), rest between repetitions, and end. */
enum class TimerPhase {
    /**
     * waiting and end are the only phases with no countdown.
     */
    waiting, prep, shoot, warning, rest, end;

    /** True while a deadline is being counted down. */
    val isCounting: Boolean get() = this == prep || this == shoot || this == warning || this == rest
}
