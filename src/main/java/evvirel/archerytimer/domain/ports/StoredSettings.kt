package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.presets.Preset
import kotlin.uuid.Uuid

/** Everything kept between runs; [codes] are the remembered pairing codes by peer id. */
data class StoredSettings(
    val deviceName: String? = null,
    val competitionMode: Boolean = false,
    /** A language code, or null for the system's. */
    val language: String? = null,
    val soundsEnabled: Boolean = true,
    val voiceCountdownEnabled: Boolean = false,
    val autoRestart: Boolean = false,
    /** Seconds. */
    val autoRestartDelay: Int = 10,
    val selectedPresetID: String = "indoor",
    /** This device's id, made on the first run. */
    val deviceId: Uuid? = null,
    val codes: Map<String, String> = emptyMap(),
    /** This user's edits of built-in presets; each replaces the preset of its id. */
    val editedPresets: List<Preset> = emptyList(),
)
