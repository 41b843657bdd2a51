package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/** What a host's link or QR code carries: who it is, its code and where to reach it. */
data class PairingLink(
    val id: Uuid,
    val code: String?,
    val address: String?,
    val port: Int,
    val name: String?,
    val kind: PeerDescriptor.Kind?,
) {
    fun toUrl(): String = PREFIX +
        Query.write("id" to id, "code" to code, "address" to address, "port" to port, "name" to name, "kind" to kind)

    companion object {
        private const val PREFIX = "archerytimer://pair?"

        /** The link in [text] as [toUrl] writes it, or null for any other text. */
        fun parse(text: String): PairingLink? {
            val url = text.trim()
            // The prefix matches in any case.
            if (!url.startsWith(PREFIX, ignoreCase = true)) return null
            val q = Query.read(url.substring(PREFIX.length)) ?: return null
            // The id and port must be present; a bad one rejects the link.
            val id = q["id"]?.let(Uuid::parseOrNull) ?: return null
            val code = q["code"]
            // The code may be missing, but when present it must be four digits.
            if (code != null && !PairingCode.isValid(code)) return null
            val port = q["port"]?.toIntOrNull()?.takeIf { it in 0..65535 } ?: return null
            // A kind name that isn't known becomes unknown rather than rejecting the link.
            val kind = q["kind"]?.let { k -> PeerDescriptor.Kind.entries.find { it.name == k } ?: PeerDescriptor.Kind.unknown }
            // An empty address or name counts as absent.
            return PairingLink(id, code, q["address"]?.ifEmpty { null }, port, q["name"]?.ifEmpty { null }, kind)
        }
    }
}
