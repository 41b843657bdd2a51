/*
 * Checks pyramid time lists and the alternate preset's arrow setting, including its clamp.
 */
package evvirel.archerytimer.domain.presets

import org.junit.Assert.assertEquals
import org.junit.Test

class PresetTest {
    @Test
    fun pyramidGoesUpThenDown() {
        // Three steps up from 10 by 5, then back down: 10, 15, 20, 15, 10.
        assertEquals(listOf(10, 15, 20, 15, 10), PyramidSpec(3, 5, 10).times)
        assertEquals(listOf(7), PyramidSpec(1, 5, 7).times)
    }

    @Test
    fun alternateShootingGivesTwentySecondsPerArrow() {
        val p = PresetCatalog.presets.first { it.id == PresetCatalog.ALTERNATE }.settingArrows(6)
        assertEquals(listOf(6, 6, 20), listOf(p.arrows, p.repetitions, p.shootTime))
        // 99 arrows is clamped to the top of the allowed range.
        assertEquals(Clamp.arrows.last, p.settingArrows(99).arrows)
    }
}
