package evvirel.archerytimer.ui.localization

import java.util.Locale

/** Access to the system's preferred locales and their text direction. */
interface SystemLocales {
    /**
     * Ordered list of the system's preferred locales.
     */
    fun preferred(): List<Locale>
    fun isRightToLeft(locale: Locale): Boolean
}
