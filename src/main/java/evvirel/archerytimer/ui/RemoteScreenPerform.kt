package evvirel.archerytimer.ui
