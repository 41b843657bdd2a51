/*
 * Draws one selectable preset entry and, once it is selected, the editor that its kind calls for.
 * Every change leaves as a whole new Preset through edit: the editors copy the preset, its pyramid
 * spec, or its arrow count through settingArrows, so the row keeps no preset state of its own.
 * Each number is typed into NumberField, which holds its own text and an editing flag. Typing
 * passes on in-range values at once, and losing focus, which the keyboard's Done key also causes,
 * commits a clamped value. While a field is being edited, it is also asked to scroll into view.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.presets.Clamp
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PresetEditor
import evvirel.archerytimer.domain.presets.PyramidSpec
import evvirel.archerytimer.domain.theme.PhasePalette
import evvirel.archerytimer.ui.localization.LocalStrings
import kotlin.ranges.IntRange

internal const val IME_SETTLE_LIMIT_MS = 400L
internal const val IME_SETTLE_STEP_MS = 48L
internal val FIELD_ROOM_ABOVE_KEYBOARD: Dp = 16.dp

/**
 * These are getters rather than stored values, so each read converts the palette entry with
 * compose() again.
 */
private val Red: Color get() = PhasePalette.red.compose()
private val Green: Color get() = PhasePalette.green.compose()
private val Orange: Color get() = PhasePalette.orange.compose()

/**
 * The row never changes the preset itself: select reports a tap on the header, and edit receives
 * each modified copy. isSelected decides the bolder title, the filled accent icon and whether an
 * editor opens below.
 */
@Composable
fun PresetRow(
    preset: Preset,
    isSelected: Boolean,
    select: () -> Unit,
    edit: (Preset) -> Unit,
) {
    val strings = LocalStrings.current
    // Presets with no editor are the ones whose fixed durations are listed as coloured seconds
    // under the title.
    val hasDurations = preset.editor == PresetEditor.none
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only this header row is clickable, so taps inside an open editor below do not call
        // select. The selected semantics carry the state for accessibility services, because the
        // icon itself has no description.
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
                // Selection only changes the weight between SemiBold and Bold, so the title keeps
                // roughly the same size and stays on one line either way.
                val weight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold
                if (preset.editor == PresetEditor.none) {
                    // An empty qualifier string shows the discipline alone, without a leading
                    // space. Otherwise the two are joined with one space, qualifier first.
                    val qualifier = strings[preset.subtitleKey]
                    val discipline = strings[preset.titleKey]
                    Text(
                        text = if (qualifier.isEmpty()) discipline else "$qualifier $discipline",
                        fontSize = 17.sp,
                        fontWeight = weight,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (hasDurations) Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Prep, shoot and limit seconds appear in the phase colours, in the same
                        // order as the custom editor's fields.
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
                    // Presets with an editor show their subtitle on a second, dimmer line instead
                    // of merging it into the title.
                    Text(
                        text = strings[preset.subtitleKey],
                        color = SecondaryText,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The icon's contentDescription is null because the row's selected semantics already
            // report the state.
            val selectionIcon = if (isSelected) AppIcons.selected else AppIcons.unselected
            val selectionTint = if (isSelected) Accent else SecondaryText
            Icon(
                imageVector = selectionIcon,
                contentDescription = null,
                modifier = Modifier.padding(start = 12.dp).size(24.dp),
                tint = selectionTint,
            )
        }
        if (isSelected) {
            // isAlternate is checked before editor, so an alternate preset gets the arrow picker
            // whatever its editor value is.
            if (preset.isAlternate) {
                ArrowsEditor(preset, edit)
            } else when (preset.editor) {
                // A preset with no editor opens nothing below the header, even when selected.
                PresetEditor.none -> Unit
                PresetEditor.custom -> Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each Field edits one property by copying the preset. Values outside the
                    // clamp range never reach edit while typing.
                    Field("MENU.prep", Red, Clamp.prep, preset.prepTime) { edit(preset.copy(prepTime = it)) }
                    // A shooting time typed below the limit brings it down: the limit from before the typing, so
                    // the digits on the way (the 9 of 90) leave it alone.
                    var limit by remember { mutableIntStateOf(preset.limitTime) }
                    // onBegin runs when the field gains focus and snapshots the stored limit. Each
                    // in-range keystroke then sends shootTime with the limit capped at it, so a
                    // limit lowered by an early digit comes back once a later digit raises the
                    // shooting time past the snapshot. For example, with a limit of 40 at focus,
                    // typing 3 sends 3/3, and then 35 sends 35/35.
                    NumberField(LocalStrings.current.get("MENU.shoot"), Green, Clamp.shoot, preset.shootTime, { edit(preset.copy(shootTime = it, limitTime = limit.coerceAtMost(it))) }, Modifier.weight(1f), onBegin = { limit = preset.limitTime })
                    // The limit can never exceed the shooting time.
                    Field("MENU.limit_time", Orange, 0..preset.shootTime, preset.limitTime) { edit(preset.copy(limitTime = it)) }
                }
                PresetEditor.strength -> Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first field here is labelled with the prep key but edits breakTime,
                    // within Clamp.rest rather than Clamp.prep.
                    Field("MENU.prep", Red, Clamp.rest, preset.breakTime) { edit(preset.copy(breakTime = it)) }
                    Field("MENU.shoot", Green, Clamp.shoot, preset.shootTime) { edit(preset.copy(shootTime = it)) }
                    // Repetitions use white because no timer phase colour belongs to them.
                    Field("GENERAL.repetitions", Color.White, Clamp.repetitions, preset.repetitions) { edit(preset.copy(repetitions = it)) }
                }
                PresetEditor.pyramid -> PyramidEditor(preset, edit)
            }
        }
    }
}

// Seconds label drawn with tabular digits so the width stays steady while the value changes.
@Composable private fun Seconds(value: Int, tint: Color) { val s = LocalStrings.current; Text("$value${s.get(L.general.second_first_letter)}", color = tint, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, style = TextStyle(fontFeatureSettings = "tnum")) }
/**
 * RowScope receiver, so weight(1f) shares the row equally among the fields. It looks up the label
 * text from titleKey before handing everything to NumberField.
 */
@Composable private fun RowScope.Field(titleKey: String, tint: Color, range: IntRange, value: Int, set: (Int) -> Unit) { val s = LocalStrings.current; NumberField(s.get(titleKey), tint, range, value, set, Modifier.weight(1f)) }

@Composable
private fun PyramidEditor(preset: Preset, edit: (Preset) -> Unit) {
    // A preset without a pyramid spec is edited from 1/1/1, and the first change stores a full
    // spec on the copy.
    val spec = preset.pyramid ?: PyramidSpec(1, 1, 1)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Three fields across, aligned at the top (the help texts take 1 or 2 lines).
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each field copies the spec with only its own property changed, so the other two
            // values are carried over from the current spec.
            Field("MENU.level", Color.White, Clamp.pyramidLevels, spec.levels) {
                edit(preset.copy(pyramid = spec.copy(levels = it)))
            }
            Field("MENU.delay_between", Color.White, Clamp.pyramidStep, spec.step) {
                edit(preset.copy(pyramid = spec.copy(step = it)))
            }
            Field("MENU.start_time", Color.White, Clamp.pyramidStart, spec.start) {
                edit(preset.copy(pyramid = spec.copy(start = it)))
            }
        }
        // The pyramid's times in a summary, separated by two spaces.
        val strings = LocalStrings.current
        // spec.times is rendered with timePlural for each entry. Two lines at most, so a long
        // pyramid is cut off rather than pushing the layout.
        Text(spec.times.joinToString("  ") { strings.timePlural(it) }, color = Green,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
}

@Composable
private fun ArrowsEditor(preset: Preset, edit: (Preset) -> Unit) {
    val strings = LocalStrings.current
    // These are the fixed counts offered as buttons. Any other count counts as custom and lights
    // the number field instead.
    val presets = listOf(3, 4, 6)
    // This is true whenever the preset's count is not one of the three fixed buttons, which makes
    // the custom field the highlighted one.
    val customSelected = preset.arrows !in presets
    // Starts at the preset's count when that count is custom, otherwise at 1, so the field has a
    // number before any custom count exists. Remembered without a key, it survives tapping a fixed
    // button and is offered again when the field regains focus.
    var customArrows by remember { mutableIntStateOf(if (customSelected) preset.arrows else 1) }
    // Keep the custom field in sync when the preset uses a count outside the fixed choices.
    LaunchedEffect(preset.arrows) {
        // Only counts outside the fixed choices overwrite it, so tapping 4 leaves the last custom
        // number showing in the field.
        if (preset.arrows !in presets) customArrows = preset.arrows
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(strings.get("APP.arrows"), color = SecondaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            for (choice in presets) {
                // A button is selected only when its count matches the preset exactly.
                val selected = preset.arrows == choice
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) Accent else Color.White.copy(alpha = 0.12f))
                        .clickable { edit(preset.settingArrows(choice)) }
                        .semantics {
                            // Reads as the number followed by the localized arrows label, so a
                            // screen reader announces the count with its unit rather than a bare
                            // digit.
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
            // set updates both the remembered custom count and the preset. Because of onBegin,
            // focusing the field alone switches the preset to the field's current number, which
            // marks the field selected before any digit is typed.
            NumberField(
                title = strings.get("GENERAL.customized"),
                tint = MaterialTheme.colorScheme.onSurface,
                range = Clamp.arrows,
                value = customArrows,
                set = {
                    customArrows = it
                    edit(preset.settingArrows(it))
                },
                modifier = Modifier.weight(1f),
                isSelected = customSelected,
                height = 52.dp,
                onBegin = { edit(preset.settingArrows(customArrows)) }
            )
        }
        // Format arguments are passed in the order arrows, repetitions, then shooting time, and
        // the localized pattern must expect them that way.
        Text(
            strings.format("APP.arrows_note", preset.arrows, preset.repetitions, preset.shootTime),
            color = SecondaryText, fontSize = 12.sp
        )
        Text(strings.get("APP.arena_note"), color = SecondaryText, fontSize = 12.sp)
    }
}

/** Compact numeric input with an optional label on top. The text follows
 *  [value] whenever the field is not being edited. */
@Composable
fun NumberField(
    title: String?,
    tint: Color,
    range: IntRange,
    value: Int,
    set: (Int) -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
    height: Dp? = null,
    onBegin: (() -> Unit)? = null,
) {
    // Remembered without a key, so the initial value is used only once. Later outside values
    // arrive through the LaunchedEffect below.
    val text = remember { mutableStateOf(value.toString()) }
    // This is true from focus gain to focus loss, and only onFocusChange changes it.
    val editing = remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // Reruns on every new value, but leaves the text alone while editing.value is true, so
    // an outside update never overwrites digits being typed.
    LaunchedEffect(value) {
        if (!editing.value) text.value = value.toString()
    }
    // Keep a focused field visible when the keyboard opens, using the IME
    // window inset and the field's measured size.
    val requester = remember { BringIntoViewRequester() }
    // The measured size in pixels, updated by onSizeChanged on the text field, starts at zero
    // until the first layout.
    val size = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // Restarts whenever editing flips, both on and off. It passes the state holders themselves, so
    // the helper can read their current values rather than a snapshot.
    LaunchedEffect(editing.value) {
        fieldScrollIntoView(density, requester, editing, imeInsets, size)
    }
    // The number is the dominant element of the field: number big and bold,
    // label small on top.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null title drops the label, leaving only the number box.
        if (title != null) Text(
            title,
            color = tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The shown text is the local text state, not value, so partial or out-of-range digits
        // stay visible while typing.
        BasicTextField(
            value = text.value,
            onValueChange = { text.onTextChange(set, range, it) },
            modifier = Modifier.fillMaxWidth().bringIntoViewRequester(requester)
                // The field's own measured size, used when bringing it into view.
                .onSizeChanged { size.value = it }
                .clip(RoundedCornerShape(10.dp))
                // Only the selected field gets the accent; the rest stay a
                // subtle tint of their own colour.
                .then(if (isSelected) Modifier.background(Accent) else Modifier.background(tint.copy(alpha = 0.12f)))
                .then(if (height != null) Modifier.height(height) else Modifier)
                // Focus changes update the editing state.
                .onFocusChanged { onFocusChange(onBegin, editing, value, range, set, text, it) }
                .padding(horizontal = 10.dp, vertical = if (height != null) 12.dp else 8.dp),
            textStyle = TextStyle(
                // White digits stand out on the solid accent of a selected field.
                color = if (isSelected) Color.White else tint,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                // Tabular figures keep the digit width constant, so the number never
                // jiggles as it's typed and reads uniformly.
                fontFeatureSettings = "tnum",
            ),
            singleLine = true,
            cursorBrush = SolidColor(if (isSelected) Color.White else tint),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focus.onDoneAction(this) }),
        )
    }
}

/** Keeps the digits typed (no more than the range's widest number) and passes on a value in range. */
private fun MutableState<String>.onTextChange(set: (Int) -> Unit, range: IntRange, typed: String) {
    // Non-digits are dropped and the length is capped at the digit count of range.last. For
    // example, with 0..120, typing 12a45 keeps 124.
    val digits = typed.filter(Char::isDigit).take(range.last.toString().length)
    // The text always takes the filtered digits, even when they are out of range, so 124 above
    // shows until focus leaves.
    value = digits
    // An empty or out-of-range entry passes nothing on. The caller then keeps its previous value
    // until the commit on focus loss.
    digits.toIntOrNull()?.takeIf { it in range }?.let(set)
}

/** Focus starts editing; losing it commits the typed number clamped to [range], or shows [value] again. */
private fun onFocusChange(
    onBegin: (() -> Unit)?,
    editing: MutableState<Boolean>,
    value: Int,
    range: IntRange,
    set: (Int) -> Unit,
    text: MutableState<String>,
    focus: FocusState,
) {
    // onFocusChanged also reports unchanged states, including the first unfocused one. When the
    // focus matches editing, nothing happened, so onBegin and the commit each run once per real
    // transition.
    if (focus.isFocused == editing.value) return
    editing.value = focus.isFocused
    // editing is set before onBegin runs, so the scroll effect keyed on it restarts even if
    // onBegin triggers an edit.
    if (focus.isFocused) { onBegin?.invoke(); return }
    // Empty text falls back to value. For example, clearing a field that showed 12 and leaving it
    // commits Clamp.apply(12, range).
    val committed = Clamp.apply(text.value.toIntOrNull() ?: value, range)
    // The text is rewritten from the committed number, so leading zeros such as 007 disappear and
    // an out-of-range entry is replaced.
    text.value = committed.toString()
    // set is skipped when the committed number equals value, so simply leaving an unchanged field
    // sends no edit.
    if (committed != value) set(committed)
}

/** Done on the keyboard ends editing. */
private fun FocusManager.onDoneAction(scope: KeyboardActionScope) { clearFocus() }
