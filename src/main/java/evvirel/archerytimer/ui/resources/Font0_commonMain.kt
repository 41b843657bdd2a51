/*
 * Declares three font resources and a collector that adds all three to a caller's map. Each font
 * is created lazily on first access, with one variant that has no qualifiers and a path built from
 * the shared MD prefix.
 */
@file:OptIn(InternalResourceApi::class)

package evvirel.archerytimer.ui.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * The trailing slash is needed because each path is formed by appending "font/..." directly after
 * MD.
 */
private const val MD: String = "composeResources/evvirel.archerytimer.ui.resources/"

@delegate:ResourceContentHash(-1520914535)
public val Res.font.nunito_bold: FontResource by lazy {
    FontResource(
      "font:nunito_bold",
    setOf(
      ResourceItem(setOf(), "${MD}font/nunito_bold.ttf", -1, -1),
    )
)
}

@delegate:ResourceContentHash(1679920248)
public val Res.font.nunito_extrabold: FontResource by lazy {
    FontResource(
      "font:nunito_extrabold",
    setOf(
      ResourceItem(setOf(), "${MD}font/nunito_extrabold.ttf", -1, -1),
    )
)
}

@delegate:ResourceContentHash(1185078499)
public val Res.font.nunito_semibold: FontResource by lazy {
    FontResource(
      "font:nunito_semibold",
    setOf(
      ResourceItem(setOf(), "${MD}font/nunito_semibold.ttf", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys are plain names without the "font:" prefix, so callers look fonts up by names such as
  // "nunito_bold".
  map.put("nunito_bold", Res.font.nunito_bold)
  map.put("nunito_extrabold", Res.font.nunito_extrabold)
  map.put("nunito_semibold", Res.font.nunito_semibold)
}
