package evvirel.archerytimer.domain.sync

import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8

/** `key=value&…` text with URL-encoded values; null values are left out. */
internal object Query {
    /**
     * Values are written with toString, so enums go by name.
     */
    fun write(vararg pairs: Pair<String, Any?>): String = pairs.filter { it.second != null }
        .joinToString("&") { (key, value) -> "$key=" + URLEncoder.encode(value.toString(), UTF_8) }

    /** The pairs of [text], or null when a part has no key or a value is badly encoded. */
    fun read(text: String): Map<String, String>? = try {
        // With duplicate keys, the last one wins.
        text.split('&').filter { it.isNotEmpty() }.associate { part ->
            val eq = part.indexOf('=')
            // No '=' or an empty key makes the whole read return null, not just skip that part.
            if (eq <= 0) return null
            part.substring(0, eq) to URLDecoder.decode(part.substring(eq + 1), UTF_8)
        }
    } catch (_: IllegalArgumentException) {
        null
    }
}
