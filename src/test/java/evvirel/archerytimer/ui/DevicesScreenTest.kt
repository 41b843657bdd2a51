/*
 * Runs two app containers on the loopback address, each with its own temporary settings file: b
 * shares its timer, and a shows the UI and pairs with it. Each test reaches the connection by a
 * different route (the discovered device and its code, a pasted link, or a QR image the camera
 * reads from disk) and then waits on a's fleet or on b's session. Setup must finish naming and
 * sharing b before a's UI opens, and tearDown closes both containers.
 */
package evvirel.archerytimer.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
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
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import evvirel.archerytimer.stubs.AwakeStub
import evvirel.archerytimer.stubs.CameraStub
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
    // In English, whatever the system's language: the tests read English labels.
    private val a = AppContainer(dir.resolve("a.properties"), local, setOf("speaker")).apply { applySettings { it.copy(language = "en") } }
    /**
     * Left in the system language, since only a's labels are read.
     */
    private val b = AppContainer(dir.resolve("b.properties"), local, setOf("speaker"))
    /**
     * aScannedCodeConnects writes the QR image here; a camera given this path reads it instead of
     * opening a file dialog.
     */
    private val qr = dir.resolve("qr.png")

    @Before fun openDevices() {
        // b is named and shared before a's screen opens, so a can find b under this name.
        b.rename("Range B")
        b.host.setSharing(true)
        rule.setContent { ArcheryTimerApp(a, DesktopPlatform(AwakeStub(), null, CameraStub(qr.toString()))) }
        rule.onNodeWithContentDescription("Devices").performClick()
    }

    @After fun tearDown() {
        a.close()
        b.close()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Types [text] into the field showing [hint], then presses Done. */
    private fun type(hint: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(hint)).performScrollTo().performTextInput(text)
            .also { rule.onNode(hasSetTextAction() and hasText(text)).performImeAction() }

    private fun pasteLink(text: String) = type("Paste a pairing link", text)

    @Test
    fun theCodeTypedInTheDialogConnects() {
        // Discovery takes time before b appears in the list.
        rule.waitUntil(20_000) { shows("Range B") }
        rule.onNodeWithText("Range B").performScrollTo().performClick()
        val code = checkNotNull(b.host.pairingCode.value)
        // Each digit of b's code is tapped on the keypad; hasClickAction leaves out other nodes
        // that show the same digit.
        code.forEach { rule.onNode(hasText("$it") and hasClickAction()).performClick() }
        rule.waitUntil(20_000) { a.fleet.hasConnected }
    }

    @Test
    fun aPastedLinkConnects() {
        // b's link appears only after a wait, so the test polls for it.
        rule.waitUntil(10_000) { b.pairingLink.value != null }
        pasteLink(b.pairingLink.value!!)
        rule.waitUntil(20_000) { a.fleet.hasConnected }
    }

    @Test
    fun anInvalidLinkAlerts() {
        pasteLink("not a timer link")
        // Text that is not a pairing link brings up the alert.
        rule.waitUntil(10_000) { shows("Invalid link") }
    }

    @Test
    fun theRemoteStartsTheSharedTimer() {
        // Both containers are in competition mode, which the AB selector check below relies on.
        a.applySettings { it.copy(competitionMode = true) }
        b.applySettings { it.copy(competitionMode = true) }
        rule.waitUntil(10_000) { b.pairingLink.value != null }
        pasteLink(b.pairingLink.value!!)
        rule.waitUntil(20_000) { shows("Open remote") }
        rule.onNodeWithText("Open remote").performScrollTo().performClick()
        rule.waitUntil(10_000) { shows("Start") }
        rule.onNodeWithText("Start").performClick()
        // A start tapped on a's remote must reach b's session over the network.
        rule.waitUntil(10_000) { b.session.phase != TimerPhase.waiting }
        // With no group picked, the selector shows the group shooting now.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("AB") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theNameIsStoredTrimmedAndShuffled() {
        // The name field's hint is the system device name, and the typed name has spaces at both
        // ends.
        type(a.systemDeviceName, "  Range A  ")
        rule.waitUntil(10_000) { a.settings.settings.deviceName == "Range A" }
        rule.onNodeWithContentDescription("Random name").performScrollTo().performClick()
        // The random name replaces the stored one with a different value.
        rule.waitUntil(10_000) { a.settings.settings.deviceName.let { it != null && it != "Range A" } }
    }

    @Test
    fun aScannedCodeConnects() {
        rule.waitUntil(10_000) { b.pairingLink.value != null }
        // A 400 by 400 pixel PNG, written to the path the camera reads.
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode(b.pairingLink.value, BarcodeFormat.QR_CODE, 400, 400), "png", qr)
        rule.onNodeWithText("Scan a QR code").performScrollTo().performClick()
        rule.waitUntil(20_000) { a.fleet.hasConnected }
    }

    @Test
    fun theNoWifiHelpOpensAndCloses() {
        val note = "Timers find each other only on the same network"
        rule.onNodeWithText("No Wi-Fi?").performScrollTo().performClick()
        // The note is matched as part of a longer text.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(note, substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Close").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(note, substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
