/*
 * Builds the desktop program's objects in order and joins them into one container. One clock and
 * one settings store feed the timer session, whose snapshots the host coordinator shares with
 * remotes while the local host drives this screen. The fleet and line control drive other hosts,
 * found by the browser or by opened pairing links. The learned map is filled from opened links and
 * read back by reachable. close undoes sharing, browsing and driving before it cancels the scope
 * that every part runs on.
 */
package evvirel.archerytimer.desktop

import evvirel.archerytimer.application.HostCoordinator
import evvirel.archerytimer.application.JdkTones
import evvirel.archerytimer.application.LineControl
import evvirel.archerytimer.application.PeerBrowser
import evvirel.archerytimer.application.RemoteFleet
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.SystemClock
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.application.TimerSounds
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.CompanionLink
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.session.Activity
import evvirel.archerytimer.domain.sync.DeviceName
import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.stubs.AwakeStub
import evvirel.archerytimer.stubs.CompanionStub
import evvirel.archerytimer.stubs.SpeakerStub
import evvirel.archerytimer.ui.AppContainerApi
import evvirel.archerytimer.ui.LocalTimerHost
import evvirel.archerytimer.ui.OpenedLink
import evvirel.archerytimer.ui.PairingLinks
import evvirel.archerytimer.ui.localization.JvmSystemLocales
import evvirel.archerytimer.ui.localization.Languages
import java.net.InetAddress
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Creates the application's classes and joins them: settings kept in [file], sharing and browsing on
 * [address], the stand-ins named in [stubs] attached ("speaker", "watch"), the screen claim through [awake].
 */
class AppContainer(
    file: Path,
    address: InetAddress,
    stubs: Set<String> = emptySet(),
    awake: IdlePort = AwakeStub(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) : AppContainerApi {
    override val clock = SystemClock()
    override val settings = SettingsStore(file)
    override val applySettings = ApplySettings(settings)
    override val languages = Languages(JvmSystemLocales)

    /** Made once by the store and kept in the settings. */
    override val deviceId: Uuid = checkNotNull(settings.settings.deviceId)
    /**
     * The local host name up to its first dot, so "range-pc.lan" gives "range-pc"; a failed lookup
     * or an empty result falls back to the machine kind's display name.
     */
    override val systemDeviceName: String =
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.substringBefore('.')?.ifEmpty { null } ?: kind.displayName
    /**
     * Read from the settings on each access, so a rename is seen at once; with no stored name the
     * system name is used.
     */
    override val deviceName: String get() = settings.settings.deviceName ?: systemDeviceName

    /**
     * The sounds are given the settings too, and they check them on every signal, so switching
     * sounds off needs no rebuild.
     */
    val session = TimerSession(clock, scope, settings, TimerSounds(if ("speaker" in stubs) SpeakerStub() else JdkTones(), settings))
    /**
     * Starts with the current name, so the coordinator has a value before the flow first emits.
     */
    private val name = PairingLinks.advertisedName(settings) { systemDeviceName }.stateIn(scope, SharingStarted.Eagerly, deviceName)
    /**
     * The press lambda reads host only when it runs, since host is created after the coordinator;
     * session::assign passes a remote's line choice to the session.
     */
    private val coordinator: HostCoordinator = HostCoordinator(
        deviceId, kind, name, address, session.snapshotFlow, clock, { host.press(it) }, session::assign, scope,
    )
    /**
     * The screen is kept on whenever the session is anywhere but idle.
     */
    override val host: LocalTimerHost = LocalTimerHost(
        session, coordinator, settings, applySettings, awake,
        keepScreenOn = session.stateFlow.map { it.activity != Activity.idle }.stateIn(scope, SharingStarted.Eagerly, false),
        clock = clock, scope = scope, remotes = coordinator.remotesFlow,
        // A desktop asks no notification permission.
        notificationPermissionWanted = MutableStateFlow(false), onNotificationPermissionAsked = {},
    )

    /**
     * The name is passed as a lambda, so connections made after a rename use the new name;
     * rememberCode stores the code a host accepts.
     */
    override val fleet = RemoteFleet(deviceId, { deviceName }, clock, scope, settings::rememberCode)
    override val line = LineControl(fleet, scope)
    private val browser = PeerBrowser(address, scope)

    /** Where the hosts of opened links are reached, by id: discovery may not have found them. */
    private val learned = ConcurrentHashMap<Uuid, PairingLink>()
    /**
     * Each link the PairingLinks opens is stored in learned by its host id, for reachable to use.
     */
    private val links = PairingLinks(deviceId, settings, browser.peers, { learned[it.id] = it }, scope)

    override val discoveredPeers: StateFlow<List<PeerDescriptor>> = links.peers
    override val browseFailure = browser.failure
    override val connecting = fleet.connecting
    /**
     * Browsing follows whether the device list is on screen.
     */
    override fun deviceListShown(shown: Boolean) = browser.shown(shown)
    override fun rescan() = browser.rescan()

    override fun rename(name: String) {
        // Whitespace-only input trims to empty and is stored as null, which makes deviceName fall
        // back to the system name.
        val trimmed = DeviceName.trimmed(name).ifEmpty { null }
        applySettings { it.copy(deviceName = trimmed) }
        // With no name of its own, the device stops sharing.
        if (trimmed == null) host.setSharing(false)
    }

    /** A code typed or remembered alike: the fleet keeps the one a host takes. */
    override fun connect(peer: PeerDescriptor, code: String, typed: Boolean) = fleet.connect(reachable(peer), code)
    override fun knownCode(peer: PeerDescriptor): String? = settings.knownCode(peer.id)
    override fun disconnect(peer: PeerDescriptor) = fleet.disconnect(peer)
    /** At the address the host is found at now: a host that shares again may have a new port. */
    override fun retry(peer: PeerDescriptor) = fleet.retry(reachable(links.peers.value.find { it.id == peer.id } ?: peer))

    override fun stopDriving() {
        // The local timer is opened before the fleet disconnects.
        host.openLocalTimer()
        fleet.disconnectAll()
    }

    /** [peer] with the address its link gave when discovery did not give one. */
    private fun reachable(peer: PeerDescriptor): PeerDescriptor {
        // With no learned link, the peer is used as it is.
        val link = learned[peer.id] ?: return peer
        // An address found by discovery wins; only a peer without one takes the link's address and
        // port.
        return if (peer.address != null) peer else peer.copy(address = link.address, port = link.port)
    }

    override val pairingLink: StateFlow<String?> = PairingLinks.hostLink(
        deviceId, kind, host.sharing, host.pairingCode, coordinator.portFlow, coordinator.addressFlow,
        settings.settingsFlow.map { it.deviceName }, scope,
    )
    override val openedLink: StateFlow<OpenedLink?> = links.opened
    override fun openLink(text: String) { links.open(text) }
    override fun linkHandled(link: OpenedLink) = links.handled(link)

    override val companion: CompanionLink? = if ("watch" in stubs) CompanionStub(setting("archerytimer.watch") != "paired") else null

    /** Stops sharing, browsing and driving, and ends the container's work. */
    fun close() {
        // Advertising stops first, so no new remote finds this host while the rest shuts down.
        coordinator.stopAdvertising()
        browser.shown(false)
        fleet.disconnectAll()
        // Cancelling last ends every coroutine the parts above launched on this scope.
        scope.cancel()
    }

    private companion object {
        /** This machine's kind, by its operating system. */
        val kind: PeerDescriptor.Kind = System.getProperty("os.name").orEmpty().let {
            // For example, "Mac OS X" gives mac and "Windows 11" gives windows; Linux, or a
            // missing property (read as ""), gives unknown.
            when {
                it.startsWith("Mac") -> PeerDescriptor.Kind.mac
                it.startsWith("Windows") -> PeerDescriptor.Kind.windows
                else -> PeerDescriptor.Kind.unknown
            }
        }
    }
}
