package evvirel.archerytimer.ui

/** Screens the app can navigate between. */
internal enum class Route { Timer, Devices, Remote, Settings, Watch }
