package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.PairingCode
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerSnapshot
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.coroutines.ContinuationInterceptor
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shares this timer: while advertising, it listens on [address] (any free port), announces itself
 * by DNS-SD and serves the remotes that give the pairing code: they get [snapshots], stamped when
 * sent on [clock], their actions go to [perform] and their line to [assign] (both called on [scope]'s dispatcher).
 */
class HostCoordinator(
    private val id: Uuid,
    private val kind: PeerDescriptor.Kind,
    private val name: StateFlow<String>,
    private val address: InetAddress,
    private val snapshots: StateFlow<TimerSnapshot>,
    private val clock: ClockPort,
    private val perform: (TimerAction) -> Unit,
    private val assign: (LineLabel?) -> Unit,
    private val scope: CoroutineScope,
) {
    private val _isAdvertising = MutableStateFlow(false)
    val isAdvertisingFlow: StateFlow<Boolean> = _isAdvertising.asStateFlow()

    private val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCodeFlow: StateFlow<String?> = _pairingCode.asStateFlow()

    private val _failure = MutableStateFlow<SyncError?>(null)
    val failureFlow: StateFlow<SyncError?> = _failure.asStateFlow()

    private val _remotes = MutableStateFlow(0)

    /** The remotes connected with the right code. */
    val remotesFlow: StateFlow<Int> = _remotes.asStateFlow()

    private val _port = MutableStateFlow(0)

    /** The listener's port while advertising, 0 otherwise. */
    val portFlow: StateFlow<Int> = _port.asStateFlow()

    /** The address the listener binds to and the pairing link names. */
    val addressFlow: StateFlow<String?> = MutableStateFlow(address.hostAddress)

    private var server: ServerSocket? = null
    private var job: Job? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * perform and assign run on the scope's own dispatcher rather than the IO threads that read
     * the sockets. A scope without a dispatcher falls back to Default.
     */
    private val hostContext = scope.coroutineContext[ContinuationInterceptor] ?: Dispatchers.Default

    /** Opens the listener and the advertising with a fresh pairing code. */
    @Synchronized
    fun startAdvertising() {
        // A second start while advertising does nothing, so the current code and listener stay as
        // they are.
        if (_isAdvertising.value) return
        _failure.value = null
        // Each start gets a new code, so a remote paired in an earlier session must give the new
        // one.
        _pairingCode.value = PairingCode.fresh()
        val server = try {
            // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
            ServerSocket(0, 0, address)
        } catch (e: IOException) {
            // Nothing is left open on this path and isAdvertising stays false, so the failure flow
            // alone reports why.
            _failure.value = SyncError.listenerFailed(e.message)
            return
        }
        this.server = server
        _port.value = server.localPort
        _isAdvertising.value = true
        // The announcement runs as a child of this job, so cancelling the job stops both
        // announcing and accepting.
        job = scope.launch(Dispatchers.IO) {
            launch { advertise(server.localPort) }
            while (true) {
                // accept throws once stopAdvertising closes the server socket, which ends the
                // loop. Cancelling the job alone would not unblock accept.
                val socket = try { server.accept() } catch (_: IOException) { break }
                sockets += socket
                // However serve ends, its socket is closed and dropped from sockets.
                launch { serve(socket) }.invokeOnCompletion {
                    socket.close()
                    sockets -= socket
                }
            }
        }
    }

    /** Closes the listener, every connection and the advertising. */
    @Synchronized
    fun stopAdvertising() {
        if (!_isAdvertising.value) return
        _isAdvertising.value = false
        job?.cancel()
        job = null
        server?.close()
        server = null
        // Closing each socket unblocks the readLine in its serve, which cancellation alone would
        // not do.
        sockets.forEach { it.close() }
        _port.value = 0
    }

    /** A new code for the remotes that connect from now on. */
    fun regeneratePairingCode() {
        // Remotes already paired keep their connections. Only Hellos read from now on are checked
        // against the new code.
        _pairingCode.value = PairingCode.fresh()
    }

    /** Announces the service until cancelled, its TXT following the name and whether a remote drives this timer. */
    private suspend fun advertise(port: Int) {
        val dns = try {
            JmDNS.create(address)
        } catch (e: IOException) {
            _failure.value = SyncError.networkUnavailable(e.message)
            return
        }
        try {
            var info: ServiceInfo? = null
            // The service is registered on the first TXT and updated in place after that. Busy
            // turns "1" when the first remote pairs and "0" when the last one leaves, and repeated
            // equal TXTs are skipped.
            combine(name, _remotes) { name, remotes -> txt(name, remotes > 0) }.distinctUntilChanged().collect { txt ->
                currentCoroutineContext().ensureActive()
                val registered = info
                if (registered != null) registered.setText(txt)
                else info = ServiceInfo.create(SyncMessage.SERVICE_TYPE, id.toString(), port, 0, 0, txt).also(dns::registerService)
            }
        } catch (e: IOException) {
            _failure.value = SyncError.networkUnavailable(e.message)
        } finally {
            // Runs on cancellation too, so the responder does not outlive the advertising.
            dns.close()
        }
    }

    private fun txt(name: String, busy: Boolean): Map<String, String> =
        mapOf(TXT_ID to id.toString(), TXT_NAME to name, TXT_KIND to kind.name, TXT_BUSY to if (busy) "1" else "0")

    /** One remote: the code first, then snapshots out and actions and lines in until either side closes. */
    private suspend fun serve(socket: Socket) = coroutineScope {
        // Records whether this connection was counted in _remotes, so the finally takes back only
        // what was added.
        var paired = false
        var sender: Job? = null
        try {
            val reader = socket.getInputStream().bufferedReader()
            val writer = socket.getOutputStream().bufferedWriter()
            fun send(message: SyncMessage) {
                writer.write(message.encode() + "\n")
                writer.flush()
            }
            // A first line that is missing or is not a Hello closes the connection without any
            // answer.
            val hello = reader.readLine()?.let(SyncMessage::decode) as? SyncMessage.Hello ?: return@coroutineScope
            // A wrong code is answered with Refused and the connection closes without being
            // counted.
            if (hello.code != _pairingCode.value) return@coroutineScope send(SyncMessage.Refused)
            send(SyncMessage.Welcome)
            paired = true
            _remotes.update { it + 1 }
            sender = launch {
                try {
                    // Every snapshot is stamped with this host's wall clock as it is sent, which
                    // lets the remote work out its clock offset. A write failure closes the
                    // socket, and that ends the read loop below.
                    snapshots.collect { send(SyncMessage.Snapshot(it.copy(sentAt = clock.wallNow()))) }
                } catch (_: IOException) {
                    socket.close()
                }
            }
            while (true) {
                val line = reader.readLine() ?: break
                when (val message = SyncMessage.decode(line)) {
                    is SyncMessage.Action -> withContext(hostContext) { perform(message.action) }
                    is SyncMessage.Line -> withContext(hostContext) { assign(message.line) }
                    else -> Unit
                }
            }
        } catch (_: IOException) {
        } finally {
            // The sender collects forever, so coroutineScope would never return unless it is
            // cancelled here.
            sender?.cancel()
            if (paired) _remotes.update { it - 1 }
            socket.close()
        }
    }

    companion object {
        /** The TXT keys of the advertised service: a [PeerDescriptor]'s id, name, kind and busy ("1" or "0"). */
        const val TXT_ID = "id"
        const val TXT_NAME = "name"
        const val TXT_KIND = "kind"
        const val TXT_BUSY = "busy"
    }
}
