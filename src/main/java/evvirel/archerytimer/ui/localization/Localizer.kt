/*
 * Resolves UI text for one fixed language through Compose Multiplatform resources. Localizer maps
 * string keys through CatalogStrings.ids to resources, loads each one by blocking the calling
 * thread, and caches the result per resource. The format helpers then apply String.format with
 * Locale.ROOT. Composables obtain the instance through LocalStrings, which must be provided higher
 * in the tree.
 */
@file:OptIn(InternalResourceApi::class)
@file:JvmName("LocalizerKt")

package evvirel.archerytimer.ui.localization

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_exit_fullscreen
import evvirel.archerytimer.ui.resources.ui_fullscreen
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.DensityQualifier
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.RegionQualifier
import org.jetbrains.compose.resources.ResourceEnvironment
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.ThemeQualifier
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

class Localizer(val language: String) {

    /**
     * Built once at construction, so switching language needs a new Localizer.
     */
    private val environment: ResourceEnvironment = environment(language)
    /**
     * Keyed by resource, so keys that map to the same resource share one entry.
     */
    private val cache = ConcurrentHashMap<StringResource, String>()

    operator fun get(key: String): String {
        // An empty key returns an empty string without any lookup.
        if (key.isEmpty()) return ""
        // An unknown key returns the key itself, so a missing entry shows as raw key text.
        val res = CatalogStrings.ids[key] ?: return key
        return string(res)
    }

    /** Formats the localized string for [key] with [args]. */
    fun format(key: String, vararg args: Any): String =
        String.format(Locale.ROOT, get(key), *args)

    /**
     * The first call for a resource blocks while loading; later calls are served from the cache.
     */
    internal fun string(resource: StringResource): String =
        cache.getOrPut(resource) { runBlocking { getString(environment, resource) } }

    internal fun string(resource: StringResource, vararg args: Any): String =
        String.format(Locale.ROOT, string(resource), *args)

    /** A time in seconds with the short unit, e.g. "20s" as the preset rows show seconds. */
    fun timePlural(seconds: Int): String = "$seconds${get(L.general.second_first_letter)}"

    fun fullscreenLabel(exit: Boolean): String = string(
        if (exit) Res.string.ui_exit_fullscreen else Res.string.ui_fullscreen
    )

    /** Resolves a plural resource for [count] into a string, formatted with [args]. */
    internal fun plural(resource: PluralStringResource, count: Int, vararg args: Any): String =
        String.format(Locale.ROOT, runBlocking { getPluralString(environment, resource, count) }, *args)

    private companion object {
        /**
         * Builds a resource environment from the language and region tags of [code].
         * `ResourceEnvironment`'s four-argument constructor is reached reflectively.
         */
        fun environment(code: String): ResourceEnvironment {
            // Example: "zh-Hant-TW" gives language "zh", skips "Hant" because it is not two
            // characters, and gives region "TW"; "en" gives an empty region.
            val parts = code.split('-')
            val languageQualifier = parts.first().lowercase()
            val regionQualifier = parts.drop(1).firstOrNull { it.length == 2 }
                ?.uppercase() ?: ""
            // single throws unless exactly one four-parameter constructor exists.
            val constructor = ResourceEnvironment::class.java.declaredConstructors
                .single { it.parameterCount == 4 }
                .apply { isAccessible = true }
            return constructor.newInstance(
                LanguageQualifier(languageQualifier),
                RegionQualifier(regionQualifier),
                ThemeQualifier.DARK,
                DensityQualifier.MDPI
            ) as ResourceEnvironment
        }
    }
}

/**
 * Reading this without a provider throws "no Localizer provided"; being static, a new provided
 * value recomposes the whole subtree beneath it.
 */
val LocalStrings: ProvidableCompositionLocal<Localizer> =
    staticCompositionLocalOf<Localizer> { error("no Localizer provided") }
