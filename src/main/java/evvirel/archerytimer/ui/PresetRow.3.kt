package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.presets.Clamp
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PyramidSpec
import evvirel.archerytimer.ui.localization.LocalStrings

@Composable
private fun PyramidEditor(preset: Preset, edit: (Preset) -> Unit) {
    // A preset without a pyramid is shown as 1, 1, 1, and the first edit to any field stores a
    // full spec with the other two values at 1.
    val spec = preset.pyramid ?: PyramidSpec(1, 1, 1)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Tres campos a lo ancho, alineados al tope (las ayudas miden 1 o 2 líneas).
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Field("MENU.level", Color.White, Clamp.pyramidLevels, spec.levels) {
                // Each field copies the same spec snapshot and replaces the whole preset, so the
                // other two values keep what is shown.
                edit(preset.copy(pyramid = spec.copy(levels = it)))
            }
            Field("MENU.delay_between", Color.White, Clamp.pyramidStep, spec.step) {
                edit(preset.copy(pyramid = spec.copy(step = it)))
            }
            Field("MENU.start_time", Color.White, Clamp.pyramidStart, spec.start) {
                edit(preset.copy(pyramid = spec.copy(start = it)))
            }
        }
        // Resumen de los tiempos de la pirámide, separados por dos espacios.
        val ofTimes = LocalStrings.current
        // Long time lists are cut at two lines.
        Text(spec.times.joinToString("  ") { ofTimes.timePlural(it) }, color = Green,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
}
