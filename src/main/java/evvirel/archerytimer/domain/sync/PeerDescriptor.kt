package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/** Another timer on the network, reached at [address]:[port]; [isBusy] while another device drives it. */
data class PeerDescriptor(
    val id: Uuid,
    val name: String,
    val kind: Kind,
    val transport: Transport = Transport.localNetwork,
    val address: String? = null,
    val port: Int = 0,
    val isBusy: Boolean = false,
) {
    /** The kind of device, shown by its icon and as a fallback name. */
    enum class Kind(val displayName: String) {
        /**
         * DeviceName.random appends displayName to the names it makes, except for unknown.
         */
        iPhone("iPhone"), iPad("iPad"), mac("Mac"), android("Android"), windows("Windows"), unknown("Device"),
    }

    /** How the peer is reached. */
    enum class Transport { localNetwork }
}
