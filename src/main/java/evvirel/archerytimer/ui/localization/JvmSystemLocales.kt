package evvirel.archerytimer.ui.localization

import java.awt.ComponentOrientation
import java.util.Locale

/** The JVM's locales: the display locale first, then the default one. */
object JvmSystemLocales : SystemLocales {
    /**
     * distinct drops the second entry when both defaults are the same locale.
     */
    override fun preferred(): List<Locale> =
        listOf(Locale.getDefault(Locale.Category.DISPLAY), Locale.getDefault()).distinct()

    override fun isRightToLeft(locale: Locale): Boolean =
        !ComponentOrientation.getOrientation(locale).isLeftToRight
}
