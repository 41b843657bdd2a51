/*
 * Holds the app settings in a StateFlow, loaded once from a properties file when the store is
 * built. update applies a change function, skips it when the result equals the current value,
 * publishes the result, and rewrites the whole file. Pairing codes and edited presets are stored
 * one per key, as "code.<id>" and "preset.<id>", with each preset encoded as a Query string. On
 * first use a random device id is created and saved.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.presets.Preset
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.PresetEditor
import evvirel.archerytimer.domain.presets.PyramidSpec
import evvirel.archerytimer.domain.sync.Query
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.Properties
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The settings, kept in [file] (a properties file) so that every one of them outlasts the program. */
class SettingsStore(private val file: Path) {
    /**
     * Runs during construction. A missing file gives the defaults, and an I/O error while reading
     * is thrown from the constructor.
     */
    private val flow = MutableStateFlow(load())
    val settingsFlow: StateFlow<StoredSettings> = flow.asStateFlow()
    val settings: StoredSettings get() = flow.value
    /**
     * Collectors see the language only when it really changes, not on every settings update.
     */
    val languageFlow: Flow<String?> = flow.map { it.language }.distinctUntilChanged()
    val language: String? get() = settings.language

    /** The built-in presets, each replaced by this user's edit of it. */
    val presets: List<Preset> get() = settings.presets()

    init {
        // Saved straight away, so the same id is read back on every later start.
        if (settings.deviceId == null) update { it.copy(deviceId = Uuid.random()) }
    }

    /**
     * A new code for the same id replaces the earlier one. The key is the id's string form.
     */
    fun rememberCode(code: String, id: Uuid) = update { it.copy(codes = it.codes + (id.toString() to code)) }

    /** The pairing code remembered for the peer [id], or null. */
    fun knownCode(id: Uuid): String? = settings.codes[id.toString()]

    /** Changes the settings and writes them to the file. */
    @Synchronized
    fun update(change: (StoredSettings) -> StoredSettings) {
        val next = change(flow.value)
        // An equal result is neither published nor written, so a no-op change costs no disk write.
        if (next == flow.value) return
        flow.value = next
        // Saving happens under the lock, so concurrent updates reach the file in the same order as
        // the flow.
        save(next)
    }

    private fun load(): StoredSettings {
        val p = Properties()
        if (Files.exists(file)) Files.newBufferedReader(file).use(p::load)
        val d = StoredSettings()
        // Strict parsing: only "true" or "false" count, and anything else gives the default.
        fun flag(key: String, default: Boolean) = p.getProperty(key)?.toBooleanStrictOrNull() ?: default
        // Key names are sorted, so entries come back in a fixed order. For example, "code.abc"
        // becomes the pair ("abc", its value).
        fun keyed(prefix: String) = p.stringPropertyNames().filter { it.startsWith(prefix) }.sorted()
            .map { it.removePrefix(prefix) to p.getProperty(it) }
        // A non-numeric autoRestartDelay or a bad deviceId falls back to the default or null.
        // Presets that decodePreset rejects are left out.
        return StoredSettings(
            deviceName = p.getProperty("deviceName"),
            competitionMode = flag("competitionMode", d.competitionMode),
            language = p.getProperty("language"),
            soundsEnabled = flag("soundsEnabled", d.soundsEnabled),
            voiceCountdownEnabled = flag("voiceCountdownEnabled", d.voiceCountdownEnabled),
            autoRestart = flag("autoRestart", d.autoRestart),
            autoRestartDelay = p.getProperty("autoRestartDelay")?.toIntOrNull() ?: d.autoRestartDelay,
            selectedPresetID = p.getProperty("selectedPresetID") ?: d.selectedPresetID,
            deviceId = p.getProperty("deviceId")?.let(Uuid::parseOrNull),
            codes = keyed("code.").toMap(),
            editedPresets = keyed("preset.").mapNotNull { (id, text) -> decodePreset(id, text) },
        )
    }

    private fun save(s: StoredSettings) {
        val p = Properties()
        // Null values get no key, so they load back as null or as their default.
        fun put(key: String, value: Any?) = value?.let { p.setProperty(key, it.toString()) }
        put("deviceName", s.deviceName)
        put("competitionMode", s.competitionMode)
        put("language", s.language)
        put("soundsEnabled", s.soundsEnabled)
        put("voiceCountdownEnabled", s.voiceCountdownEnabled)
        put("autoRestart", s.autoRestart)
        put("autoRestartDelay", s.autoRestartDelay)
        put("selectedPresetID", s.selectedPresetID)
        put("deviceId", s.deviceId)
        s.codes.forEach { (id, code) -> put("code.$id", code) }
        s.editedPresets.forEach { put("preset.${it.id}", encodePreset(it)) }
        // toAbsolutePath gives a bare relative file name a parent, so its directory can be
        // created.
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The file is written to a sibling temp file and then moved over the target with an atomic
        // replace. A reader sees either the old file or the new one, never a partly written one.
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        Files.newBufferedWriter(tmp).use { p.store(it, null) }
        Files.move(tmp, file, REPLACE_EXISTING, ATOMIC_MOVE)
    }

    /**
     * The pyramid is stored as "levels,step,start". For example, PyramidSpec(3, 2, 10) becomes
     * "3,2,10".
     */
    private fun encodePreset(p: Preset): String = Query.write(
        "title" to p.titleKey, "subtitle" to p.subtitleKey, "editor" to p.editor, "prep" to p.prepTime,
        "shoot" to p.shootTime, "limit" to p.limitTime, "break" to p.breakTime, "reps" to p.repetitions,
        "pyramid" to p.pyramid?.run { "$levels,$step,$start" }, "arrows" to p.arrows,
    )

    /** The preset [encodePreset] wrote, or null for any other text. */
    private fun decodePreset(id: String, text: String): Preset? = runCatching {
        // runCatching turns every failure into null. That covers a null from Query.read, a missing
        // key from getValue, a bad number from toInt, and an unknown PresetEditor name.
        val q = Query.read(text)!!
        fun int(key: String) = q.getValue(key).toInt()
        // Destructuring a pyramid with fewer than three parts throws, giving null. Parts beyond
        // the third are ignored.
        Preset(
            id, q.getValue("title"), q.getValue("subtitle"), PresetEditor.valueOf(q.getValue("editor")),
            int("prep"), int("shoot"), int("limit"), int("break"), int("reps"),
            q["pyramid"]?.split(',')?.map(String::toInt)?.let { (levels, step, start) -> PyramidSpec(levels, step, start) },
            int("arrows"),
        )
    }.getOrNull()
}

/** The built-in presets with this user's edits. */
internal fun StoredSettings.presets(): List<Preset> =
    PresetCatalog.presets.map { p -> editedPresets.firstOrNull { it.id == p.id } ?: p }

/** The chosen preset, or the default one. */
internal fun StoredSettings.selectedPreset(): Preset =
    presets().firstOrNull { it.id == selectedPresetID } ?: PresetCatalog.default
