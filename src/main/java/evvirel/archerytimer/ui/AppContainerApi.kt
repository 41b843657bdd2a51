/*
 * Declares every dependency and action the UI wires against: timing, settings, localization,
 * control of other devices, this device's identity, browsing for peers, connection handling and
 * pairing links. Discovered peers, browse failures, connections in progress, the pairing link and
 * opened links are StateFlows that screens observe, while changes go through plain method calls.
 * Implementers must supply every member except companion and stats, which have defaults. Each read
 * of the default stats builds a new SilentStats.
 */
package evvirel.archerytimer.ui

import evvirel.archerytimer.application.LineControl
import evvirel.archerytimer.application.RemoteFleet
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.CompanionLink
import evvirel.archerytimer.domain.ports.SilentStats
import evvirel.archerytimer.domain.ports.StatsPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.Languages
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow

/**
 * The capability surface the app wires against.
 */
interface AppContainerApi {
    val clock: ClockPort
    val settings: SettingsStore
    val applySettings: ApplySettings

    // Localization.
    val languages: Languages

    // Cross-device control.
    val fleet: RemoteFleet
    val line: LineControl
    val host: LocalTimerHost

    // Identity.
    val deviceId: Uuid
    /** The OS-reported default name. */
    val systemDeviceName: String
    val deviceName: String
    fun rename(name: String)

    // Browsing for devices to drive.
    val discoveredPeers: StateFlow<List<PeerDescriptor>>
    val browseFailure: StateFlow<SyncError?>
    /**
     * A Set, so each peer id appears in it at most once.
     */
    val connecting: StateFlow<Set<Uuid>>
    fun deviceListShown(shown: Boolean)
    fun rescan()

    // Connecting.
    fun connect(peer: PeerDescriptor, code: String, typed: Boolean)
    /**
     * Nullable, so callers must handle a peer for which no code is returned.
     */
    fun knownCode(peer: PeerDescriptor): String?
    fun disconnect(peer: PeerDescriptor)
    fun retry(peer: PeerDescriptor)
    fun stopDriving()

    // Inviting: the local timer's pairing link.
    val pairingLink: StateFlow<String?>
    val openedLink: StateFlow<OpenedLink?>
    fun openLink(text: String)
    fun linkHandled(link: OpenedLink)

    /** Companion bridge; null by default. */
    val companion: CompanionLink? get() = null

    /** Statistics; silent by default. */
    val stats: StatsPort get() = SilentStats()
}
