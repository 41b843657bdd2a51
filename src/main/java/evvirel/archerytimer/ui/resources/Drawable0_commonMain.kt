/*
 * Declares the drawable resource evvirel_icon, created lazily with a single variant that has no
 * qualifiers, and a collector that adds it by name to a caller's map.
 */
@file:OptIn(InternalResourceApi::class)

package evvirel.archerytimer.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/evvirel.archerytimer.ui.resources/"

@delegate:ResourceContentHash(1722779106)
public val Res.drawable.evvirel_icon: DrawableResource by lazy {
    DrawableResource(
      "drawable:evvirel_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/evvirel_icon.png", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key leaves out the "drawable:" prefix carried in the resource's id.
  map.put("evvirel_icon", Res.drawable.evvirel_icon)
}
