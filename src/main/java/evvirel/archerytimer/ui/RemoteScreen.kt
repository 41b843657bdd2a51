package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

// Padding values used to bleed a shadow past the screen edges.
private val ShadowBleed = PaddingValues(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 36.dp)
