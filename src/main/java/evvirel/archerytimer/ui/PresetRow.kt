package evvirel.archerytimer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.presets.Clamp
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PresetEditor
import evvirel.archerytimer.domain.theme.PhasePalette
import evvirel.archerytimer.ui.localization.LocalStrings

private const val IME_SETTLE_LIMIT_MS = 400L
private const val IME_SETTLE_STEP_MS = 48L
private val FIELD_ROOM_ABOVE_KEYBOARD: Dp = 16.dp

/**
 * These getters read the palette on every access, so no colour is cached in this file.
 */
private val Red: Color get() = PhasePalette.red.compose()
private val Green: Color get() = PhasePalette.green.compose()
private val Orange: Color get() = PhasePalette.orange.compose()

@Composable
fun PresetRow(
    preset: Preset,
    isSelected: Boolean,
    select: () -> Unit,
    edit: (Preset) -> Unit,
) {
    val strings = LocalStrings.current
    val hasDurations = preset.editor == PresetEditor.none
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole row selects the preset, and the selected semantics carry the state for
        // accessibility, which is why the icon below has no content description.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = select)
                    .semantics { selected = isSelected },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The selected preset's title is bold and the others are semibold, so selection
                // shows in the text as well as the icon.
                val weight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold
                if (preset.editor == PresetEditor.none) {
                    val qualifier = strings[preset.subtitleKey]
                    val discipline = strings[preset.titleKey]
                    // An empty qualifier gives the discipline alone, with no leading space.
                    // Otherwise the qualifier comes first, joined by a single space.
                    Text(
                        text = if (qualifier.isEmpty()) discipline else "$qualifier $discipline",
                        fontSize = 17.sp,
                        fontWeight = weight,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Fixed presets show their three durations read-only here, in the same colours
                    // the custom editor uses for prep, shoot and limit.
                    if (hasDurations) Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Seconds(preset.prepTime, Red)
                        Seconds(preset.shootTime, Green)
                        Seconds(preset.limitTime, Orange)
                    }
                } else {
                    Text(
                        text = strings[preset.titleKey],
                        fontSize = 17.sp,
                        fontWeight = weight,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = strings[preset.subtitleKey],
                        color = SecondaryText,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            val selectionIcon = if (isSelected) AppIcons.selected else AppIcons.unselected
            val selectionTint = if (isSelected) Accent else SecondaryText
            Icon(
                imageVector = selectionIcon,
                contentDescription = null,
                modifier = Modifier.padding(start = 12.dp).size(24.dp),
                tint = selectionTint,
            )
        }
        // Editors appear only under the selected row. isAlternate is checked before the editor
        // kind, so an alternate preset always gets ArrowsEditor whatever its editor value.
        if (isSelected) {
            if (preset.isAlternate) {
                ArrowsEditor(preset, edit)
            } else when (preset.editor) {
                // Fixed presets have nothing to edit. Their times are already shown in the row
                // above.
                PresetEditor.none -> Unit
                PresetEditor.custom -> Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each field hands back a whole copied Preset with one value changed; storing
                    // it is up to edit.
                    Field("MENU.prep", Red, Clamp.prep, preset.prepTime) { edit(preset.copy(prepTime = it)) }
                    Field("MENU.shoot", Green, Clamp.shoot, preset.shootTime) { edit(preset.copy(shootTime = it)) }
                    // The limit can never exceed the shooting time.
                    Field("MENU.limit_time", Orange, 0..preset.shootTime, preset.limitTime) { edit(preset.copy(limitTime = it)) }
                }
                PresetEditor.strength -> Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // In the strength editor the first field edits breakTime, bounded by
                    // Clamp.rest, and uses the prep label and red.
                    Field("MENU.prep", Red, Clamp.rest, preset.breakTime) { edit(preset.copy(breakTime = it)) }
                    Field("MENU.shoot", Green, Clamp.shoot, preset.shootTime) { edit(preset.copy(shootTime = it)) }
                    Field("GENERAL.repetitions", Color.White, Clamp.repetitions, preset.repetitions) { edit(preset.copy(repetitions = it)) }
                }
                PresetEditor.pyramid -> PyramidEditor(preset, edit)
            }
        }
    }
}
