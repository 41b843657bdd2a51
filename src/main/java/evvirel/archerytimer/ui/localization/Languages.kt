package evvirel.archerytimer.ui.localization

/**
 * The catalog's languages: a [Localizer] for the chosen one, or for the system's best match when
 * none is chosen, with each language's own name and text direction.
 */
class Languages(private val system: SystemLocales) {
    /**
     * Read on every access, so it always reflects CatalogStrings.languages.
     */
    val codes: List<String> get() = CatalogStrings.languages

    /** A code outside [codes] counts as no choice; with no match the source language is used. */
    private fun resolve(language: String?): String = language?.takeIf { it in codes }
        ?: LanguageMatch.match(system.preferred(), codes)
        ?: CatalogStrings.sourceLanguage

    fun localizer(language: String?): Localizer = Localizer(resolve(language))

    fun isRightToLeft(language: String?): Boolean =
        system.isRightToLeft(LanguageMatch.locale(resolve(language)))

    /** The language's name in itself, capitalised, e.g. "Deutsch" for "de"; null outside [codes]. */
    fun name(code: String): String? {
        if (code !in codes) return null
        val locale = LanguageMatch.locale(code)
        // Capitalised by the language's own rules, since some names start in lower case, e.g.
        // "français" becomes "Français".
        return locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }
    }
}
