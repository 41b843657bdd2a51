package evvirel.archerytimer.domain.ports

/** Why talking to another timer failed: [code] names the case, [detail] the cause when known. */
sealed class SyncError(val code: String) {
    /**
     * Only the data classes below override this; the data objects always report null.
     */
    open val detail: String? get() = null

    /** The other device turned the pairing code down. */
    fun isRefusedCode(): Boolean = this == rejected || this is handshakeFailed

    data object unreachable : SyncError("unreachable")
    data object unanswered : SyncError("unanswered")
    data object rejected : SyncError("rejected")
    data object notConnected : SyncError("notConnected")
    data object noRoute : SyncError("noRoute")
    data object silent : SyncError("silent")
    data object unsupported : SyncError("unsupported")
    /**
     * Counts as a refused code whatever its detail holds, just like rejected.
     */
    data class handshakeFailed(override val detail: String? = null) : SyncError("handshakeFailed")
    data class listenerFailed(override val detail: String? = null) : SyncError("listenerFailed")
    data class networkUnavailable(override val detail: String? = null) : SyncError("networkUnavailable")
    data class deliveryFailed(override val detail: String? = null) : SyncError("deliveryFailed")
    data class activationFailed(override val detail: String? = null) : SyncError("activationFailed")
}
