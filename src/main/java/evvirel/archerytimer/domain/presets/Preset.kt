package evvirel.archerytimer.domain.presets

/** Which editor the settings show for a preset. */
enum class PresetEditor { none, custom, strength, pyramid }

/** A pyramid of hold times: [levels] steps up from [start] by [step] seconds, then back down. */
data class PyramidSpec(val levels: Int, val step: Int, val start: Int) {
    /** The hold times in seconds, e.g. 3 levels of 5 from 10 give 10, 15, 20, 15, 10. */
    val times: List<Int>
        get() {
            // Levels below 1 count as 1, so the list is never empty; 1 level gives just [start].
            val up = List(levels.coerceAtLeast(1)) { start + it * step }
            // The peak is dropped before reversing so it appears once: 3 levels give 5 times, not
            // 6.
            return up + up.dropLast(1).reversed()
        }
}

/**
 * A timing programme; times are in seconds. [limitTime] is the warning at the end of the shooting time,
 * [breakTime] the rest between repetitions, [arrows] the arrows of an end.
 */
data class Preset(
    val id: String,
    val titleKey: String,
    val subtitleKey: String,
    val editor: PresetEditor = PresetEditor.none,
    val prepTime: Int = PresetCatalog.WALK_TO_LINE,
    val shootTime: Int,
    val limitTime: Int = 0,
    val breakTime: Int = 0,
    val repetitions: Int = 1,
    val pyramid: PyramidSpec? = null,
    val arrows: Int = 0,
) {
    /** Alternate shooting: one arrow per turn, the sides taking turns. */
    val isAlternate: Boolean get() = id == PresetCatalog.ALTERNATE

    /** Alternate shooting with [n] arrows: one turn of [PresetCatalog.SECONDS_PER_ARROW] per arrow. */
    fun settingArrows(n: Int): Preset {
        // n is kept to 1..12, and each arrow becomes its own repetition of 20 s, e.g. 3 arrows
        // give 3 repetitions of 20 s.
        val arrows = Clamp.apply(n, Clamp.arrows)
        return copy(arrows = arrows, repetitions = arrows, shootTime = PresetCatalog.SECONDS_PER_ARROW)
    }
}

/** The bounds of every edited number. */
object Clamp {
    val prep = 0..120
    val shoot = 1..999
    val rest = 0..600
    val repetitions = 1..99
    val pyramidLevels = 1..10
    val pyramidStep = 1..60
    val pyramidStart = 1..300
    val arrows = 1..12
    val restartDelay = 5..120

    /**
     * The ranges above are all non-empty, so this only clamps and never throws.
     */
    fun apply(value: Int, range: IntRange): Int = value.coerceIn(range)
}

/** The built-in presets; titles and subtitles are catalog ids. */
object PresetCatalog {
    const val WALK_TO_LINE = 10
    const val WARNING = 30
    const val SECONDS_PER_ARROW = 20
    const val INDOOR = "indoor"
    const val OUTDOOR = "outdoor"
    const val ALTERNATE = "alternate"
    const val STRENGTH = "strength"
    const val PYRAMID = "pyramid"

    /**
     * The shooting time follows the arrows, e.g. 4 arrows give 80 s and 6 give 120 s.
     */
    private fun match(id: String, qualifier: String, arrows: Int) = Preset(
        id, "MATCH.match", qualifier, shootTime = arrows * SECONDS_PER_ARROW, limitTime = WARNING, arrows = arrows,
    )

    /**
     * Order matters: the first entry is the default.
     */
    val presets: List<Preset> = listOf(
        Preset(INDOOR, "COUNTED.indoor_shoot_2", "", shootTime = 120, limitTime = WARNING, arrows = 3),
        Preset(OUTDOOR, "COUNTED.outdoor_shoot_2", "", shootTime = 240, limitTime = WARNING, arrows = 6),
        match("match_individual", "COACH.individual", 3).copy(shootTime = 120),
        match("match_mixed", "COACH.mixt", 4),
        match("match_team", "COACH.team", 6),
        Preset(ALTERNATE, "COUNTED.alternate_shoot", "", shootTime = 0).settingArrows(3),
        Preset("custom", "GENERAL.chronometer", "GENERAL.define_parameters", PresetEditor.custom, shootTime = 120, limitTime = WARNING),
        Preset(STRENGTH, "GENERAL.hold_time", "GENERAL.improve_strength", PresetEditor.strength, shootTime = 10, breakTime = 10, repetitions = 10),
        Preset(PYRAMID, "GENERAL.hold_time_pyramid", "GENERAL.modify_values", PresetEditor.pyramid, shootTime = 0, breakTime = 10, pyramid = PyramidSpec(3, 5, 10)),
    )

    /**
     * Moving another preset to the front changes the default.
     */
    val default: Preset get() = presets.first()

    /** Counted ends shot by lines AB and CD in turn. */
    fun usesLineGroups(id: String): Boolean = id == INDOOR || id == OUTDOOR

    /** Drills that hold the bow drawn rather than shoot. */
    fun isHoldDrill(id: String): Boolean = id == STRENGTH || id == PYRAMID
}
