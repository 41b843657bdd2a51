package evvirel.archerytimer.ui.localization

import java.util.Locale

/**
 * Match the device's requested languages against the available ones on the language part,
 * so that a request such as de-CH resolves to de.
 *
 * Two refinements are made beyond the language part:
 *
 * - Chinese is matched on the script, not the region: zh-CN and zh-SG use Simplified
 *   Chinese and so take zh-Hans, while zh-TW, zh-HK and zh-MO match nothing.
 * - Portuguese takes pt-BR for Brazil when it is available, and pt otherwise.
 */
object LanguageMatch {
    fun match(requested: List<Locale>, available: Collection<String>): String? {
        for (locale in requested) {
            val language = when (locale.language.lowercase()) {
                "pt" -> {
                    // A Brazilian request picks pt-BR only when pt-BR is offered; otherwise it
                    // takes pt. Every other Portuguese region takes pt directly.
                    if (locale.country.equals("BR", ignoreCase = true) && "pt-BR" in available) {
                        "pt-BR"
                    } else {
                        "pt"
                    }
                }

                "zh" -> {
                    // Only Simplified Chinese is in the catalog, so a Traditional request maps to
                    // null here. The loop then moves on to the next requested locale instead of
                    // showing the wrong script.
                    if (isSimplified(locale)) "zh-Hans" else null
                }

                // Older ISO 639 codes still reported by Locale; map them to the current ones.
                "in" -> "id"
                "iw" -> "he"
                "ji" -> "yi"
                "no" -> "nb"
                "nn" -> "nb"
                else -> locale.language.lowercase()
            }

            // The requested locales are tried in order, and the first one with a match wins. A
            // language that maps to a code outside available, such as he or yi here, is skipped.
            if (language != null && language in available) {
                return language
            }
        }

        // Returning null means no requested locale matched, including when requested is empty.
        return null
    }

    private fun isSimplified(locale: Locale): Boolean {
        // A script declared outright settles it, whatever the region.
        if (locale.script.isNotEmpty()) return locale.script.equals("Hans", ignoreCase = true)

        // Plain "zh" with no region counts as Simplified, because only the three listed regions
        // are excluded. For example, zh-CN and zh give true, while zh-TW gives false.
        return locale.country.uppercase() !in setOf("TW", "HK", "MO")
    }

    /**
     * The locale for a catalog language code (a BCP-47 tag).
     */
    fun locale(code: String): Locale = Locale.forLanguageTag(code)
}
