/*
 * Builds the settings page: it collects the stored settings as state and redraws whenever they
 * change, and every control writes back through ApplySettings by passing it a function that turns
 * the settings into an updated copy. Switch rows, the numeric stepper and the language dialog all
 * follow one pattern: they read their value from the collected settings and send the new value
 * back through a callback. The language dialog is a separate composable that is drawn only while a
 * local flag is set. The flag is raised by tapping the language row and lowered by choosing a
 * language or dismissing the dialog.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.presets.Clamp
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.ui.localization.LocalStrings
import kotlin.ranges.IntRange

/** The Settings screen: language, sound, automatic restart, competition mode and the list of presets. */
@Composable
fun SettingsScreen(container: AppContainerApi, close: () -> Unit) {
    val strings = LocalStrings.current
    // Each change applied through applySettings comes back through this flow and causes a
    // recomposition, so every row below shows the stored value and never keeps its own copy.
    val settings by container.settings.settingsFlow.collectAsState()
    val applySettings: ApplySettings = container.applySettings
    // This flag is local to this composition, so it is not part of the stored settings.
    var choosingLanguage by remember { mutableStateOf(false) }

    // The flag's current value, and a function that writes a new value into the settings.
    fun toggle(
        read: (StoredSettings) -> Boolean,
        write: StoredSettings.(Boolean) -> StoredSettings,
    ): Pair<Boolean, (Boolean) -> Unit> =
        read(settings) to { value: Boolean -> applySettings { write(it, value) } }

    // The close callback is wired to both the back icon and the text action, so the two buttons
    // behave the same way.
    Scaffold(
        topBar = {
            FormTopBar(
                strings[L.general.parameters],
                navigationIcon = {
                    IconButton(onClick = close) {
                        Icon(
                            AppIcons.back,
                            contentDescription = strings[L.action.back],
                            modifier = Modifier.size(22.dp),
                        )
                    }
                },
                actions = {
                    TextButton(onClick = close) {
                        Text(
                            strings[L.action.lets_go],
                            color = Accent,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                },
            )
        },
        containerColor = PageBackground,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            // Padding is applied first and the same insets are then consumed, so imePadding adds
            // only the part of the keyboard inset the Scaffold has not already covered. The scroll
            // modifier comes last, so the whole padded form scrolls.
            FormColumn {
                Spacer(Modifier.height(16.dp))
                // The label shows the system-language text in two cases: when no language is
                // stored (null), and when the stored code has no name in container.languages.
                SectionCard {
                    FormRow(
                        onClick = { choosingLanguage = true },
                        trailing = {
                            val label = settings.language?.let { code ->
                                container.languages.name(code) ?: strings[L.app.system_language]
                            } ?: strings[L.app.system_language]
                            Text(
                                label,
                                color = SecondaryText,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Icon(AppIcons.chevron, null, tint = OutlineGrey, modifier = Modifier.padding(start = 4.dp).size(20.dp))
                        },
                    ) { RowTitle(strings[L.app.language]) }
                    // The promo row and its divider appear only on platforms that offer this
                    // store, so the card otherwise holds just the language row.
                    if (LocalPlatform.current.offersStore(StoreTarget.evviRel)) {
                        RowDivider()
                        EvviRelPromo(container)
                    }
                }

                SectionHeader(strings[L.app.sound_section])
                SectionCard {
                    // Each toggle call returns the value read at this composition together with a
                    // setter that stores a copy with only that one flag changed.
                    val (sounds, setSounds) = toggle({ it.soundsEnabled }) { copy(soundsEnabled = it) }
                    SwitchRow(strings[L.general.sounds], sounds, setSounds)
                    RowDivider()
                    val (voice, setVoice) = toggle({ it.voiceCountdownEnabled }) { copy(voiceCountdownEnabled = it) }
                    // The voice switch is only disabled while sounds are off, and its stored value
                    // is kept. Turning sounds back on restores the earlier voice setting.
                    SwitchRow(strings[L.general.sounds_voice], voice, setVoice, enabled = settings.soundsEnabled)
                }

                SectionHeader(strings[L.app.timing_section])
                SectionCard {
                    val (auto, setAuto) = toggle({ it.autoRestart }) { copy(autoRestart = it) }
                    SwitchRow(strings[L.action.start_again_auto], auto, setAuto)
                    // The delay stepper exists only while auto restart is on. Turning auto restart
                    // off hides the stepper but leaves autoRestartDelay as it is.
                    if (settings.autoRestart) {
                        RowDivider()
                        StepperRow(
                            title = strings[L.app.restart_delay],
                            value = settings.autoRestartDelay,
                            unit = strings[L.general.second_first_letter],
                            range = Clamp.restartDelay,
                            step = RESTART_DELAY_STEP,
                            set = { seconds -> applySettings { it.copy(autoRestartDelay = seconds) } },
                        )
                    }
                }
                // The competition card has no section header, so the larger gap separates it from
                // the timing card above.
                Spacer(Modifier.height(32.dp))
                SectionCard {
                    val (competition, setCompetition) = toggle({ it.competitionMode }) { copy(competitionMode = it) }
                    SwitchRow(strings[L.app.competition_mode], competition, setCompetition)
                }
                SectionFooter(strings[L.app.competition_mode_note])

                SectionHeader(strings[L.general.choose_settings])
                SectionCard {
                    // A divider goes before every row except the first, so a list of n presets has
                    // n − 1 dividers, and an empty list leaves an empty card.
                    container.settings.presets.forEachIndexed { index, preset ->
                        if (index > 0) RowDivider()
                        // A row is marked as selected by comparing ids. Tapping it stores only the
                        // new selected id, so the preset list itself is left unchanged.
                        PresetRow(
                            preset = preset,
                            isSelected = preset.id == settings.selectedPresetID,
                            select = { applySettings.select(preset.id) },
                            edit = EditPresetReference(applySettings),
                        )
                    }
                }
                // The app's version.
                Text(
                    LocalPlatform.current.versionLabel,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    color = SecondaryText.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // The dialog is placed outside the Scaffold and is drawn on top of it only while
    // choosingLanguage is true.
    if (choosingLanguage) {
        LanguageDialog(
            container = container,
            selected = settings.language,
            choose = { code ->
                applySettings { it.copy(language = code) }
                choosingLanguage = false
            },
            dismiss = { choosingLanguage = false },
        )
    }
}

/**
 * A numeric setting: an input field, the unit and the "−"/"+" buttons.
 */
@Composable
fun StepperRow(
    title: String,
    value: Int,
    unit: String,
    range: IntRange,
    step: Int,
    set: (Int) -> Unit,
    enabled: Boolean = true,
) {
    // Both buttons go through move, which adds ±step to the current value and passes the result
    // through Clamp.apply with the same range. For example, with step 5 the "+" button sends value
    // + 5.
    fun move(by: Int) { set(Clamp.apply(value + by, range)) }
    // Typed input goes straight to set through NumberField and does not pass through move.
    // NumberField receives the range along with the value.
    FormRow(
        enabled = enabled,
        trailing = {
            NumberField(null, Accent, range, value, set, Modifier.width(76.dp))
            Text(
                unit,
                modifier = Modifier.padding(start = 6.dp, end = 12.dp),
                color = SecondaryText,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(SwitchOffTrack),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each button turns itself off at its own end of the range: "−" when value equals
                // range.first and "+" when value equals range.last. The content descriptions are
                // built from step and unit, so step 5 with unit "s" reads "−5s" and "+5s".
                StepperHalf(AppIcons.minus, "−$step$unit", enabled && value > range.first) { move(-step) }
                // A one-pixel-wide grey bar separates the two halves inside the shared rounded
                // background.
                Box(Modifier.width(1.dp).height(18.dp).background(OutlineGrey))
                StepperHalf(AppIcons.plus, "+$step$unit", enabled && value < range.last) { move(step) }
            }
        },
    ) { RowTitle(title, if (enabled) Color.White else SecondaryText) }
}

/**
 * One half of the stepper. The icon's content description serves as the button's accessible label,
 * and the icon is greyed out while the half is disabled.
 */
@Composable
private fun StepperHalf(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The clickable modifier comes before size, so the whole 46×32 area responds to taps, not just
    // the 20 dp icon.
    Box(
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .size(width = 46.dp, height = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, modifier = Modifier.size(20.dp), tint = if (enabled) Color.White else SecondaryText)
    }
}

/**
 * Tapping the row and flipping the switch reach the same setter: the row sends the negated current
 * value and the switch sends its new checked state. When enabled is false, both the row and the
 * switch are disabled and the title is greyed out.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, set: (Boolean) -> Unit, enabled: Boolean = true) {
    FormRow(
        onClick = { set(!checked) },
        enabled = enabled,
        trailing = {
            Switch(checked = checked, onCheckedChange = set, thumbContent = ComposableSingletonsSettingsScreen.getSettingsEmptyContent(), enabled = enabled, colors = iosSwitchColors())
        },
    ) { RowTitle(title, if (enabled) Color.White else SecondaryText) }
}

@Composable
private fun LanguageDialog(
    container: AppContainerApi,
    selected: String?,
    choose: (String?) -> Unit,
    dismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    // The first entry (null) is the system language.
    val codes: List<String?> = listOf<String?>(null) + container.languages.codes
    // The back gesture closes the dialog without changing the stored language.
    LocalPlatform.current.BackHandler(true, dismiss)
    // The only button just dismisses the dialog, so a language is applied only by tapping one of
    // the rows in the list.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(strings[L.action.close], style = MaterialTheme.typography.titleMedium) } },
        title = { Text(strings[L.app.language]) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                codes.forEachIndexed { index, code ->
                    if (index > 0) RowDivider(0.dp)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { choose(code) }
                            .heightIn(min = 44.dp)
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A code without a name in container.languages falls back to the
                        // system-language label, the same as the null entry.
                        val name = code?.let { container.languages.name(it) } ?: strings[L.app.system_language]
                        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        // Because null equals null, the system entry is checked whenever no
                        // language is stored.
                        if (code == selected) {
                            Icon(AppIcons.check, null, tint = Accent, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        },
    )
}

/**
 * Number of seconds added or removed by one tap on the restart-delay stepper.
 */
private const val RESTART_DELAY_STEP = 5
