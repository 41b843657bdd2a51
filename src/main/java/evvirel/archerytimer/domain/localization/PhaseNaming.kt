/*
 * Picks a phase's localization key, looks it up, and adds the repetition as index/count; the end
 * phase gets no label.
 */
package evvirel.archerytimer.domain.localization

import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.sync.Repetition

/** The label under the countdown: the phase, with the repetition where there is one. */
object PhaseNaming {
    fun label(phase: TimerPhase, repetition: Repetition?, isHoldDrill: Boolean, lookup: (String) -> String): String {
        val key = when (phase) {
            TimerPhase.waiting -> "GENERAL.click_to_start"
            TimerPhase.prep -> "MENU.prep"
            TimerPhase.shoot, TimerPhase.warning -> if (isHoldDrill) "GENERAL.hold_time" else "MENU.shoot"
            TimerPhase.rest -> "APP.rest"
            TimerPhase.end -> return ""
        }
        val name = lookup(key)
        // For example, rest at repetition 2 of 6 gives the rest text followed by "2/6"; waiting
        // shows no count.
        return if (repetition == null || phase == TimerPhase.waiting) name else "$name ${repetition.index}/${repetition.count}"
    }
}
