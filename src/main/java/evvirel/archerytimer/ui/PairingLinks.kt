package evvirel.archerytimer.ui

import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.domain.sync.DeviceName
import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The link channel's UI-side state: which peers this device knows through
 * pairing links, and the most recent link the watching UI should act on.
 *
 * A link's host may be a device that discovery did not find, so the linked
 * peers are merged below the discovered ones. Linked peers are never removed
 * from the list here.
 */
class PairingLinks(
    private val ownId: Uuid,
    private val settings: SettingsStore,
    private val discovered: StateFlow<List<PeerDescriptor>>,
    private val learn: (PairingLink) -> Unit,
    scope: CoroutineScope,
) {
    private val linked: MutableStateFlow<List<PeerDescriptor>> = MutableStateFlow(emptyList())

    /** Discovered and code-paired peers, discovered first. */
    val peers: StateFlow<List<PeerDescriptor>> = combine(discovered, linked, Companion::merge)
        .stateIn(scope, SharingStarted.Eagerly, Companion.merge(discovered.value, linked.value))

    /** The link awaiting a choice from the watching UI, if any. */
    private val _opened = MutableStateFlow<OpenedLink?>(null)
    val opened: StateFlow<OpenedLink?> = _opened.asStateFlow()

    /**
     * Counts every opened text, valid or not; not reset by handled().
     */
    private var serial = 0

    /**
     * Takes one scanned text: parses it and publishes the outcome. For a link
     * to another device, its code is remembered, the link is passed to
     * [learn], and the host is added to the linked peers unless discovery
     * already found it. Own and invalid links skip those steps.
     */
    fun open(text: String): OpenedLink {
        // Each call gets a new number, so scanning the same text twice still yields a fresh value
        // that the StateFlow emits again instead of dropping as equal.
        serial++
        val link = PairingLink.parse(text)
        val opened = when {
            // A text that does not parse yields Invalid; nothing is remembered or learned.
            link == null -> OpenedLink.Invalid(serial)
            // Own links are recognised by id and also skip remembering, learning and listing.
            link.id == ownId -> OpenedLink.Own(serial)
            else -> OpenedLink.Host(take(link), serial)
        }
        _opened.value = opened
        return opened
    }

    /** Clears [opened] once the watching UI has dealt with this link. */
    fun handled(opened: OpenedLink) {
        // Compares the whole value, so a stale handled() call for an earlier link leaves a newer
        // one in place; the serial keeps two otherwise identical outcomes distinct.
        if (_opened.value == opened) _opened.value = null
    }

    private fun take(link: PairingLink): PeerDescriptor {
        // The code is stored even when the host is already discovered, before the early return
        // below.
        link.code?.let { code -> settings.rememberCode(code, link.id) }
        learn(link)
        // A host that discovery already found is returned as discovered and is never added to the
        // linked list, so it never appears twice.
        discovered.value.find { it.id == link.id }?.let { return it }

        val peer = PeerDescriptor(
            id = link.id,
            name = link.name ?: (link.kind ?: PeerDescriptor.Kind.unknown).displayName,
            kind = link.kind ?: PeerDescriptor.Kind.unknown,
            transport = PeerDescriptor.Transport.localNetwork,
        )
        // Replaces any earlier entry for the same id, keeping one entry per host; the newest entry
        // moves to the end.
        linked.value = linked.value.filterNot { it.id == link.id } + peer
        return peer
    }

    companion object {
        /** Discovered peers first, then the linked ones discovery has not found. */
        private fun merge(
            found: List<PeerDescriptor>,
            linked: List<PeerDescriptor>,
        ): List<PeerDescriptor> = found + linked.filter { link -> found.none { it.id == link.id } }

        /**
         * The link the host currently shows, or null while sharing is off or
         * there is no code yet.
         */
        fun hostLink(
            id: Uuid,
            kind: PeerDescriptor.Kind,
            sharing: Flow<Boolean>,
            code: Flow<String?>,
            port: Flow<Int>,
            address: Flow<String?>,
            name: Flow<String?>,
            scope: CoroutineScope,
        ): StateFlow<String?> = combine(sharing, code, port, address, name) { on, code, port, addr, name ->
            if (!on || code == null) null
            else PairingLink(id, code, addr, port, DeviceName.trimmed(name).ifEmpty { null }, kind).toUrl()
        }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, null)

        /**
         * The name this device advertises: the stored device name when one is
         * set, [fallback] otherwise.
         */
        fun advertisedName(settings: SettingsStore, fallback: () -> String): Flow<String> =
            settings.settingsFlow
                .map { it.deviceName ?: fallback() }
                .distinctUntilChanged()
    }
}
