/*
 * Reads texts through Localizer for English, German and Spanish: plain lookups, formatted texts
 * with placeholders, time and count plurals, and a check that every catalog id resolves.
 */
package evvirel.archerytimer.ui.localization

import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_shared_remotes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalizerTest {
    private val en = Localizer("en")

    @Test
    fun readsFormatsAndPluralises() {
        assertEquals("Pause", en["APP.pause"])
        assertEquals("6 arrows, 2 turns of 120 s each.", en.format("APP.arrows_note", 6, 2, 120))
        assertEquals("Starting again in 5 s", en.format("APP.restart_countdown", 5))
        assertEquals("20s", en.timePlural(20))
        // The count picks the plural form, and the remaining arguments fill the placeholders.
        assertEquals("Hall is controlled by 1 device", en.plural(Res.plurals.ui_shared_remotes, 1, "Hall", 1))
        assertEquals("Hall is controlled by 3 devices", en.plural(Res.plurals.ui_shared_remotes, 3, "Hall", 3))
    }

    /** A second language reads its own texts, fills their placeholders and may reorder them. */
    @Test
    fun secondLanguageReadsAndFormatsItsOwnTexts() {
        val de = Localizer("de")
        assertEquals("Schließen", de["ALERT.close"])
        assertEquals("Neustart in 5 s", de.format("APP.restart_countdown", 5))
        assertEquals("6 Pfeile, 2 Durchgänge zu je 120 s.", de.format("APP.arrows_note", 6, 2, 120))
        assertEquals("Hall wird von 3 Geräten gesteuert", de.plural(Res.plurals.ui_shared_remotes, 3, "Hall", 3))
        // Spanish puts the count before the name, so arguments land by their number and not by
        // their order.
        assertEquals("3 dispositivos controlan Hall", Localizer("es").plural(Res.plurals.ui_shared_remotes, 3, "Hall", 3))
    }

    /** Every line of the generated .cvr is read at its own offset, past multi-byte texts too. */
    @Test
    fun everyCatalogIdHasItsText() {
        assertEquals("Searching…", en["APP.searching"])
        // The check fails for any id whose text is blank or is just the id itself.
        for (id in CatalogStrings.ids.keys) assertTrue(id, en[id].isNotBlank() && en[id] != id)
    }
}
