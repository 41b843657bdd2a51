/*
 * Drives the settings screen of one container, then reads the same properties file back with a
 * fresh SettingsStore, so each change is shown to reach disk and not only memory. The store opener
 * is replaced by a lambda that records the pages asked for. platform.back is called directly to
 * check how Escape steps back from a dialog, to settings, to the timer, and no further.
 */
package evvirel.archerytimer.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.desktop.AppContainer
import evvirel.archerytimer.desktop.DesktopPlatform
import evvirel.archerytimer.stubs.AwakeStub
import evvirel.archerytimer.stubs.StoreStub
import java.net.InetAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val file = Files.createTempDirectory("settings").resolve("s.properties")
    // In English, whatever the system's language: the tests read English labels.
    private val container = AppContainer(file, InetAddress.getByName("127.0.0.1"), setOf("speaker"))
        .apply { applySettings { it.copy(language = "en") } }
    /**
     * Every page the store opener is asked for, in order.
     */
    private val opened = mutableListOf<String>()
    /**
     * No camera, since these tests never scan.
     */
    private val platform = DesktopPlatform(AwakeStub(), StoreStub { opened += it }, null)

    @Before fun openSettings() {
        rule.setContent { ArcheryTimerApp(container, platform) }
        rule.onNodeWithContentDescription("Settings").performClick()
    }

    @After fun tearDown() = container.close()

    @Test
    fun switchesAndTheStepperAreStored() {
        // One click each turns sounds off and automatic restart on.
        rule.onNodeWithText("Sounds").performScrollTo().performClick()
        rule.onNodeWithText("Start again automatically").performScrollTo().performClick()
        // One +5s step, which the wait below shows brings the delay to 15.
        rule.onNodeWithContentDescription("+5s").performScrollTo().performClick()
        rule.waitUntil(10_000) { container.settings.settings.autoRestartDelay == 15 }
        // A new store reads the file again, so these values come from disk.
        val read = SettingsStore(file).settings
        assertFalse(read.soundsEnabled)
        assertTrue(read.autoRestart)
        assertEquals(15, read.autoRestartDelay)
    }

    @Test
    fun theCustomPresetIsEdited() {
        rule.onNodeWithText("Stopwatch").performScrollTo().performClick()
        // The prep field is found by the value it currently shows.
        val prep = container.settings.presets.single { it.id == "custom" }.prepTime
        rule.onNode(hasSetTextAction() and hasText("$prep")).performScrollTo().performTextReplacement("25")
        // The session's own preset must pick up the edit, not only the stored settings.
        rule.waitUntil(10_000) { container.session.config.preset.let { it.id == "custom" && it.prepTime == 25 } }
        assertEquals(25, SettingsStore(file).presets.single { it.id == "custom" }.prepTime)
        // A shooting time below the limit brings the limit down with it.
        rule.onNode(hasSetTextAction() and hasText("120")).performScrollTo().performTextReplacement("20")
        rule.waitUntil(10_000) { container.session.config.preset.let { it.shootTime == 20 && it.limitTime == 20 } }
    }

    @Test
    fun thePromoRowOpensTheOtherAppsStorePage() {
        rule.onNodeWithContentDescription("Get Fletchline").performScrollTo().performClick()
        // Exactly one page was asked for.
        rule.runOnIdle { assertTrue(opened.single().endsWith("the maker's other app")) }
    }

    @Test
    fun escapeClosesADialogThenGoesBackToTheTimerAndNoFurther() {
        rule.onNodeWithText("Language").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Deutsch").fetchSemanticsNodes().isNotEmpty() }
        // true, because back closed the language dialog.
        assertTrue(rule.runOnIdle { platform.back() })
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Deutsch").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Language").assertExists()
        // Still true, because back left settings for the timer screen.
        assertTrue(rule.runOnIdle { platform.back() })
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Start").fetchSemanticsNodes().isNotEmpty() }
        // false at the timer, with nothing left to go back to.
        assertFalse(rule.runOnIdle { platform.back() })
    }
}
