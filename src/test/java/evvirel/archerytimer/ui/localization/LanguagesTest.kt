/*
 * Checks how Languages picks a UI language from an explicit choice or from the system's preferred
 * list, along with its right-to-left and native-name lookups.
 */
package evvirel.archerytimer.ui.localization

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LanguagesTest {
    /**
     * System locales fixed to the given tags, in order of preference.
     */
    private fun system(vararg tags: String) = object : SystemLocales {
        override fun preferred() = tags.map(Locale::forLanguageTag)
        override fun isRightToLeft(locale: Locale) = JvmSystemLocales.isRightToLeft(locale)
    }

    @Test
    fun picksTheChoiceOrTheSystemsMatch() {
        // gd is skipped, so pt-BR is the system match, and an unknown choice such as xx falls back
        // to it. With no match at all, English is used.
        val languages = Languages(system("gd-GB", "pt-BR", "de"))
        assertEquals("pt-BR", languages.localizer(null).language)
        assertEquals("de", languages.localizer("de").language)
        assertEquals("pt-BR", languages.localizer("xx").language)
        assertEquals("en", Languages(system("gd")).localizer(null).language)
    }

    @Test
    fun arabicIsRightToLeftAndNamesAreTheirOwn() {
        val languages = Languages(JvmSystemLocales)
        assertTrue(languages.isRightToLeft("ar"))
        assertFalse(languages.isRightToLeft("fr"))
        assertEquals("Français", languages.name("fr"))
        assertEquals(null, languages.name("xx"))
    }
}
