package evvirel.archerytimer.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import evvirel.archerytimer.desktop.AppContainer
import evvirel.archerytimer.desktop.DesktopPlatform
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.stubs.AwakeStub
import java.net.InetAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The Devices and Remote screens of container [a], driving the timer [b] shares on 127.0.0.1. */
class DevicesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val dir = Files.createTempDirectory("devices")
    private val local = InetAddress.getByName("127.0.0.1")
    private val a = AppContainer(dir.resolve("a.properties"), local, setOf("speaker"))
    private val b = AppContainer(dir.resolve("b.properties"), local, setOf("speaker"))

    @Before fun openDevices() {
        b.rename("Range B")
        b.host.setSharing(true)
        rule.setContent { ArcheryTimerApp(a, DesktopPlatform(AwakeStub(), null, null)) }
        rule.onNodeWithContentDescription("Devices").performClick()
    }

    @After fun tearDown() {
        a.close()
        b.close()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun pasteLink(text: String) =
        rule.onNode(hasSetTextAction() and hasText("Paste a pairing link")).performScrollTo().performTextInput(text)
            .also { rule.onNode(hasSetTextAction() and hasText(text)).performImeAction() }

    @Test
    fun theCodeTypedInTheDialogConnects() {
        rule.waitUntil(20_000) { shows("Range B") }
        rule.onNodeWithText("Range B").performScrollTo().performClick()
        val code = checkNotNull(b.host.pairingCode.value)
        code.forEach { rule.onNode(hasText("$it") and hasClickAction()).performClick() }
        rule.waitUntil(20_000) { a.fleet.hasConnected }
    }

    @Test
    fun aPastedLinkConnects() {
        rule.waitUntil(10_000) { b.pairingLink.value != null }
        pasteLink(b.pairingLink.value!!)
        rule.waitUntil(20_000) { a.fleet.hasConnected }
    }

    @Test
    fun anInvalidLinkAlerts() {
        pasteLink("not a timer link")
        rule.waitUntil(5_000) { shows("Invalid link") }
    }

    @Test
    fun theRemoteStartsTheSharedTimer() {
        rule.waitUntil(10_000) { b.pairingLink.value != null }
        pasteLink(b.pairingLink.value!!)
        rule.waitUntil(20_000) { shows("Open remote") }
        rule.onNodeWithText("Open remote").performScrollTo().performClick()
        rule.waitUntil(10_000) { shows("Start") }
        rule.onNodeWithText("Start").performClick()
        rule.waitUntil(10_000) { b.session.phase != TimerPhase.waiting }
    }
}
