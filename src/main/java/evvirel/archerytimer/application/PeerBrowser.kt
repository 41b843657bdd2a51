/*
 * Keeps a live list of the timers advertised under the sync service type on the network of one
 * address. shown(true) starts a browse through rescan unless one is already running, and
 * shown(false) cancels it. rescan drops the old browse and its results, then runs JmDNS on an IO
 * coroutine until it is cancelled: each added service is asked to resolve, and each resolved one
 * is turned by peerOf into a PeerDescriptor. Every change goes through edit, which publishes the
 * entries as peers.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import java.io.IOException
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid

/** Finds the timers that share themselves on the network of [address] (DNS-SD, [SyncMessage.SERVICE_TYPE]). */
class PeerBrowser(private val address: InetAddress, private val scope: CoroutineScope) {
    /**
     * Keyed by DNS-SD service name. Adding an existing name replaces its entry in place, so the
     * list keeps the order in which services were first found. It is only changed inside edit.
     */
    private var found = emptyMap<String, PeerDescriptor>()
    private val _peers = MutableStateFlow<List<PeerDescriptor>>(emptyList())
    private val _failure = MutableStateFlow<SyncError?>(null)
    private var job: Job? = null

    /** The timers found, in the order they were found. */
    val peers: StateFlow<List<PeerDescriptor>> = _peers.asStateFlow()

    /** Why browsing failed; null while it works. */
    val failure: StateFlow<SyncError?> = _failure.asStateFlow()

    /** Browses while the device list is shown. */
    @Synchronized
    fun shown(on: Boolean) {
        // Hiding cancels the browse and clears job, so a later shown(true) browses again. What was
        // found stays in peers until that rescan.
        if (!on) job = job?.let { it.cancel(); null }
        else if (job == null) rescan()
    }

    /** Forgets what was found and browses afresh. */
    @Synchronized
    fun rescan() {
        // The old browse's listener may still be called after this. Its isActive checks see that
        // its job is cancelled and drop those events.
        job?.cancel()
        edit { emptyMap() }
        _failure.value = null
        job = scope.launch(Dispatchers.IO) {
            val dns = try {
                // If JmDNS cannot start, the failure is published, the job ends, and peers stays
                // empty.
                JmDNS.create(address, null)
            } catch (e: IOException) {
                _failure.value = SyncError.networkUnavailable(e.message)
                return@launch
            }
            try {
                dns.addServiceListener(SyncMessage.SERVICE_TYPE, object : ServiceListener {
                    // Adding a service only asks for it to be resolved. The peer appears in
                    // serviceResolved, once its TXT and addresses are known.
                    override fun serviceAdded(event: ServiceEvent) = dns.requestServiceInfo(event.type, event.name)
                    override fun serviceRemoved(event: ServiceEvent) {
                        // Listener calls come on JmDNS threads and can arrive after this browse
                        // was cancelled or replaced. Without this check, stale events would edit
                        // the new list.
                        if (this@launch.isActive) edit { it - event.name }
                    }
                    override fun serviceResolved(event: ServiceEvent) {
                        val peer = peerOf(event.info) ?: return
                        if (this@launch.isActive) edit { it + (event.name to peer) }
                    }
                })
                // Keeps the coroutine, and with it the JmDNS instance, alive until cancelled.
                awaitCancellation()
            } finally {
                withContext(NonCancellable) { dns.close() }
            }
        }
    }

    /**
     * Synchronized because rescan and the JmDNS listener threads both call it, so reading,
     * changing and publishing found happen as one step.
     */
    @Synchronized
    private fun edit(change: (Map<String, PeerDescriptor>) -> Map<String, PeerDescriptor>) {
        found = change(found)
        _peers.value = found.values.toList()
    }

    private fun peerOf(info: ServiceInfo): PeerDescriptor? {
        // A service whose TXT has no parsable id, or that has no address, is ignored.
        val id = info.getPropertyString(HostCoordinator.TXT_ID)?.let(Uuid::parseOrNull) ?: return null
        val host = info.inet4Addresses.firstOrNull()?.hostAddress ?: info.hostAddresses.firstOrNull() ?: return null
        // A missing or unknown kind becomes Kind.unknown. A blank or missing name falls back to
        // that kind's display name. The peer counts as busy only when the busy value is exactly
        // "1".
        val kind = PeerDescriptor.Kind.entries.find { it.name == info.getPropertyString(HostCoordinator.TXT_KIND) } ?: PeerDescriptor.Kind.unknown
        val name = info.getPropertyString(HostCoordinator.TXT_NAME)?.ifBlank { null } ?: kind.displayName
        return PeerDescriptor(id, name, kind, address = host, port = info.port, isBusy = info.getPropertyString(HostCoordinator.TXT_BUSY) == "1")
    }
}
