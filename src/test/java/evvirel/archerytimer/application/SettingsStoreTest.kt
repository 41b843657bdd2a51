/*
 * Checks that settings written through ApplySettings and the store survive into a second
 * SettingsStore opened on the same file, including a known peer code and an edited pyramid preset.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.PyramidSpec
import kotlin.uuid.Uuid
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SettingsStoreTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun everySettingOutlastsTheStore() {
        // The parent directory of this path does not exist yet when the store is created.
        val file = dir.root.toPath().resolve("sub/settings.properties")
        val store = SettingsStore(file)
        val apply = ApplySettings(store)
        val peer = Uuid.random()
        // The name holds spaces and an equals sign, which have meaning in properties files, so
        // that they are checked to round-trip.
        apply { it.copy(deviceName = "Line 3 = east", language = "fr", soundsEnabled = false, autoRestart = true, autoRestartDelay = 25) }
        apply.select("pyramid")
        apply.edit(PresetCatalog.presets.first { it.id == "pyramid" }.copy(breakTime = 7, pyramid = PyramidSpec(4, 2, 12)))
        store.rememberCode("4711", peer)

        val again = SettingsStore(file)
        assertEquals(store.settings, again.settings)
        assertEquals("4711", again.knownCode(peer))
        assertEquals(PyramidSpec(4, 2, 12), again.presets.single { it.id == "pyramid" }.pyramid)
        // The count equals the catalog's, so the edit replaced the entry rather than adding one.
        assertEquals(PresetCatalog.presets.size, again.presets.size)
    }
}
