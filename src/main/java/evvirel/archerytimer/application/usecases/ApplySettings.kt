package evvirel.archerytimer.application.usecases

import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.presets.Preset

/**
 * Every change of the settings: written through the [store], whose flow the running session follows
 * (its preset, automatic restart and delay, competition mode); a session started later reads the same.
 */
class ApplySettings(private val store: SettingsStore) {
    /**
     * Every change goes through store.update, whose flow the session follows. An edit replaces any
     * earlier edit of the same id, keeping one per id.
     */
    operator fun invoke(change: (StoredSettings) -> StoredSettings) = store.update(change)

    /** Chooses the preset [id]. */
    fun select(id: String) = store.update { it.copy(selectedPresetID = id) }

    /** Keeps [preset] as this user's version of the built-in preset of its id. */
    fun edit(preset: Preset) = store.update { s ->
        s.copy(editedPresets = s.editedPresets.filter { it.id != preset.id } + preset)
    }
}
