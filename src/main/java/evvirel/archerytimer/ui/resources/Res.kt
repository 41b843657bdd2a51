/*
 * The nested empty objects in Res act as receivers for the per-kind resource extension properties.
 * Its two functions prefix a module-relative path with the package's composeResources folder
 * before reading bytes or resolving a URI.
 */
@file:OptIn(InternalResourceApi::class)

package evvirel.archerytimer.ui.resources

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@StabilityInferred(parameters = 1)
public object Res {
  @StabilityInferred(parameters = 1)
  public object drawable

  @StabilityInferred(parameters = 1)
  public object string

  @StabilityInferred(parameters = 1)
  public object array

  @StabilityInferred(parameters = 1)
  public object plurals

  @StabilityInferred(parameters = 1)
  public object font

  /**
   * The path is relative to the module root, e.g. "drawable/evvirel_icon.png". This suspends
   * because reading may do I/O.
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/evvirel.archerytimer.ui.resources/$path")

  /**
   * Unlike readBytes, this does not suspend, and it returns a location string rather than the
   * file's contents.
   */
  public fun getUri(path: String): String = getResourceUri("composeResources/evvirel.archerytimer.ui.resources/$path")
}
