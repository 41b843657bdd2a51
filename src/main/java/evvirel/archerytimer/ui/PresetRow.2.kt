package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.localization.LocalStrings
import kotlin.ranges.IntRange

// Seconds label drawn with tabular digits so the width stays steady while the value changes.
@Composable private fun Seconds(value: Int, tint: Color) { val s = LocalStrings.current; Text("$value${s.get(L.general.second_first_letter)}", color = tint, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, style = TextStyle(fontFeatureSettings = "tnum")) }
/**
 * Each field takes weight 1f, so weighted siblings in the row split its width equally. The title
 * is looked up by key in the current LocalStrings, so it follows the active language.
 */
@Composable private fun RowScope.Field(titleKey: String, tint: Color, range: IntRange, value: Int, set: (Int) -> Unit) { val s = LocalStrings.current; NumberField(s.get(titleKey), tint, range, value, set, Modifier.weight(1f)) }
