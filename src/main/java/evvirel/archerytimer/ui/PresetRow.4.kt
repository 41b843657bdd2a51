package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import evvirel.archerytimer.domain.presets.Clamp
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.ui.localization.LocalStrings

@Composable
private fun ArrowsEditor(preset: Preset, edit: (Preset) -> Unit) {
    val strings = LocalStrings.current
    val presets = listOf(3, 4, 6)
    // Any count other than 3, 4 or 6 (for example 5) counts as custom, so the custom field shows
    // as selected.
    val customSelected = preset.arrows !in presets
    // Not keyed on the preset, so the last custom count survives picking 3, 4 or 6 and can be
    // restored with one tap on the custom field.
    var customArrows by remember { mutableIntStateOf(if (customSelected) preset.arrows else 1) }
    // Keep the custom field in sync when the preset uses a count outside the fixed choices.
    LaunchedEffect(preset.arrows) {
        // Fixed choices are skipped so that selecting one does not overwrite the remembered custom
        // count.
        if (preset.arrows !in presets) customArrows = preset.arrows
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(strings.get("APP.arrows"), color = secondaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            for (choice in presets) {
                val selected = preset.arrows == choice
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) accent else Color.White.copy(alpha = 0.12f))
                        .clickable { edit(preset.settingArrows(choice)) }
                        .semantics {
                            // Spoken label such as "6 " followed by the arrows string, since the
                            // digit alone gives no context.
                            contentDescription = "$choice " + strings.get("APP.arrows")
                            this.selected = selected
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "$choice",
                        color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(fontFeatureSettings = "tnum")
                    )
                }
            }
            // Editing updates both the remembered count and the preset; a plain tap re-applies the
            // remembered count.
            NumberField(
                text = strings.get("GENERAL.customized"),
                color = MaterialTheme.colorScheme.onSurface,
                range = Clamp.arrows,
                value = customArrows,
                onValueChange = {
                    customArrows = it
                    edit(preset.settingArrows(it))
                },
                modifier = Modifier.weight(1f),
                selected = customSelected,
                width = 52.dp,
                onClick = { edit(preset.settingArrows(customArrows)) }
            )
        }
        // Argument order (arrows, repetitions, shoot time) must match the placeholders in the note
        // string.
        Text(
            strings.format("APP.arrows_note", preset.arrows, preset.repetitions, preset.shootTime),
            color = secondaryText, fontSize = 12.sp
        )
        Text(strings.get("APP.arena_note"), color = secondaryText, fontSize = 12.sp)
    }
}
