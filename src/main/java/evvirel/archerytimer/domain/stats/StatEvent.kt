package evvirel.archerytimer.domain.stats

/** What [evvirel.archerytimer.domain.ports.StatsPort] counts. */
enum class StatEvent { storeTap, evvirelTap }
