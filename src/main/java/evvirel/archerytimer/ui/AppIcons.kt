/*
 * Gathers the rounded Material icons used across the UI into one object so screens refer to named
 * glyphs instead of icon paths. It also maps two domain values to glyphs. action picks a glyph for
 * each TimerAction, and some actions share one. kind picks a hardware glyph for each
 * PeerDescriptor.Kind, trying explicit cases first, then the kind's name, then falling back to the
 * help glyph.
 */
package evvirel.archerytimer.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBackIosNew
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DesktopMac
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SettingsRemote
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Tablet
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.Watch
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiTethering
import androidx.compose.material.icons.rounded.WifiTetheringOff
import androidx.compose.ui.graphics.vector.ImageVector
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.PeerDescriptor

/** The app's glyph vocabulary, drawn from the rounded Material icon family. */
object AppIcons {
    // Playback.
    val play = Icons.Rounded.PlayArrow
    val pause = Icons.Rounded.Pause
    val skip = Icons.Rounded.SkipNext
    /**
     * Kept apart from skip: next shows FastForward while skip shows SkipNext, so the two actions
     * look different.
     */
    val next = Icons.Rounded.FastForward
    val reset = Icons.Rounded.Replay
    val restart = Icons.Rounded.Refresh
    val close = Icons.Rounded.Close
    /**
     * Also returned by action for TimerAction.standby.
     */
    val hourglass = Icons.Rounded.HourglassTop

    // Navigation & status.
    val settings = Icons.Rounded.Settings
    val devices = Icons.Rounded.WifiTethering
    val devicesOff = Icons.Rounded.WifiTetheringOff
    val remote = Icons.Rounded.SettingsRemote
    val back = Icons.Rounded.ArrowBackIosNew
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts, so this chevron and the
     * backspace and help glyphs follow the reading direction.
     */
    val chevron = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val check = Icons.Rounded.Check
    val warning = Icons.Rounded.Warning
    val help = Icons.AutoMirrored.Rounded.HelpOutline
    val group = Icons.Rounded.Group
    val cancel = Icons.Rounded.Cancel
    val wifi = Icons.Rounded.Wifi
    val shuffle = Icons.Rounded.Shuffle

    // Pairing keypad.
    val backspace = Icons.AutoMirrored.Rounded.Backspace
    /**
     * Paired with unselected as the filled and empty forms of the same circular marker.
     */
    val selected = Icons.Rounded.CheckCircle
    val unselected = Icons.Rounded.RadioButtonUnchecked

    // Pairing entry.
    val qrScan = Icons.Rounded.QrCodeScanner
    val link = Icons.Rounded.Link

    // Devices.
    val watch = Icons.Rounded.Watch
    val star = Icons.Rounded.StarBorder
    /**
     * Filled counterpart of star, which is the outline form.
     */
    val starFill = Icons.Rounded.Star

    // Statistics.
    val competition = Icons.Rounded.EmojiEvents

    // Steppers.
    val minus = Icons.Rounded.Remove
    val plus = Icons.Rounded.Add

    /** Glyph for a timer action. */
    fun action(action: TimerAction): ImageVector = when (action) {
        // The when has no else branch, so every TimerAction case must be listed; a newly added
        // case does not compile until it gets a glyph here.
        TimerAction.start -> play
        TimerAction.skip -> skip
        TimerAction.pause -> pause
        // Resume reuses the start glyph, so both actions render the same play icon.
        TimerAction.resume -> play
        TimerAction.reset -> reset
        TimerAction.next -> next
        TimerAction.restart -> restart
        // The playback close glyph doubles as this action's glyph.
        TimerAction.close -> close
        TimerAction.standby -> hourglass
    }

    /** Hardware class glyph; unknown kinds get the help glyph. */
    fun kind(kind: PeerDescriptor.Kind): ImageVector = when (kind) {
        // Both iPhone and a kind named android resolve to the same Smartphone glyph.
        PeerDescriptor.Kind.iPhone -> Icons.Rounded.Smartphone
        PeerDescriptor.Kind.iPad -> Icons.Rounded.Tablet
        // Kinds other than these three go to the else branch, which compares kind.name exactly and
        // case-sensitively: a kind named windows gets DesktopWindows, while one named Windows gets
        // help.
        PeerDescriptor.Kind.mac -> Icons.Rounded.DesktopMac
        // Remaining kinds are matched by name.
        else -> when (kind.name) {
            "android" -> Icons.Rounded.Smartphone
            "windows" -> Icons.Rounded.DesktopWindows
            else -> help
        }
    }
}
