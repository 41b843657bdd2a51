/*
 * Drives the timer screen of a container built with speaker and watch support. It reads the
 * countdown from its content description and waits on labels, since the clock runs in real time.
 * The tests cover start, pause and resume, the competition line display and leaving it, and the
 * watch screen's reconnect with the companion app present or absent. The last test builds its own
 * container, with the watch property set only during construction, and closes that container
 * itself.
 */
package evvirel.archerytimer.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import evvirel.archerytimer.desktop.AppContainer
import evvirel.archerytimer.desktop.DesktopPlatform
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.stubs.AwakeStub
import java.net.InetAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class TimerScreenTest {
    @get:Rule val rule = createComposeRule()
    // In English, whatever the system's language: the tests read English labels.
    private val container = AppContainer(
        Files.createTempDirectory("timer").resolve("s.properties"), InetAddress.getByName("127.0.0.1"), setOf("speaker", "watch"),
    ).apply { applySettings { it.copy(language = "en") } }

    @After fun tearDown() = container.close()

    /** The big countdown's value, read from its description. */
    private fun count(): Int? = rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        .firstNotNullOfOrNull { it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.singleOrNull()?.toIntOrNull() }

    private fun open() = rule.setContent { ArcheryTimerApp(container, DesktopPlatform(AwakeStub(), null, null)) }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startPauseAndResumeTheTimer() {
        open()
        rule.onNodeWithText("Start").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Prep", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val first = checkNotNull(count())
        // A missing count is treated as unchanged, so the wait goes on until a smaller value
        // shows.
        rule.waitUntil(10_000) { (count() ?: first) < first }
        rule.onNodeWithText("Pause").performClick()
        rule.waitUntil(10_000) { shows("Resume") }
        val held = count()
        // 1.5 seconds spent paused must leave the count where it was.
        Thread.sleep(1_500)
        assertEquals(held, count())
        rule.onNodeWithText("Resume").performClick()
        // After resume, the count falls below the held value.
        rule.waitUntil(10_000) { (count() ?: 0) < held!! }
    }

    @Test
    fun competitionModeShowsTheLineUpNextAndLeaves() {
        // In alternate shooting a timer's line is its own side.
        container.applySettings { it.copy(competitionMode = true, selectedPresetID = PresetCatalog.ALTERNATE) }
        open()
        // The settings reach the session only after a wait.
        rule.waitUntil(10_000) { container.session.config.preset.isAlternate }
        // The line is assigned directly on the session, without a remote.
        container.session.assign(LineLabel.AB)
        rule.waitUntil(10_000) { shows("AB") && shows("Ready") }
        rule.onNodeWithContentDescription("Leave competition mode").performClick()
        rule.waitUntil(10_000) { !container.settings.settings.competitionMode }
    }

    @Test
    fun theWatchScreenReconnectsThePairedWatch() {
        open()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Watch").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Watch").performClick()
        rule.waitUntil(10_000) { shows("Watch session active") && shows("Reconnect") }
        rule.onNodeWithText("Reconnect").performClick()
        // A successful reconnect removes the button.
        rule.waitUntil(10_000) { !shows("Reconnect") }
    }

    @Test
    fun theWatchScreenShowsTheInstallNoteAndTheFailedReconnect() {
        // The property is set only around construction and cleared in finally, so containers built
        // elsewhere do not see it.
        System.setProperty("archerytimer.watch", "paired")
        val paired = try {
            AppContainer(Files.createTempDirectory("watch").resolve("s.properties"), InetAddress.getByName("127.0.0.1"), setOf("watch"))
                .apply { applySettings { it.copy(language = "en") } }
        } finally {
            System.clearProperty("archerytimer.watch")
        }
        rule.setContent { ArcheryTimerApp(paired, DesktopPlatform(AwakeStub(), null, null)) }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Watch").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Watch").performClick()
        rule.waitUntil(10_000) { shows("Reconnect") }
        // With the app missing, the screen shows an install note.
        rule.onNodeWithText("Install", substring = true).assertExists()
        rule.onNodeWithText("Reconnect").performClick()
        // The reconnect fails, and the screen says the app is not installed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("not installed", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Closed here, because tearDown closes only the shared container.
        paired.close()
    }
}
