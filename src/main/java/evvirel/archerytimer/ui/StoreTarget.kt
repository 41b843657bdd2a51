package evvirel.archerytimer.ui

// Which app a store link points to.
enum class StoreTarget { thisApp, evviRel }
