/*
 * Tints a modifier node's content while presses reported by an InteractionSource are held down.
 * onAttach starts a collector in the node's coroutine scope that tracks which presses are still
 * open and updates pressed, and draw reads pressed on every draw pass. invalidateDraw connects the
 * two, so a change seen by the collector forces a redraw.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction.Cancel
import androidx.compose.foundation.interaction.PressInteraction.Press
import androidx.compose.foundation.interaction.PressInteraction.Release
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

// Draws a light tint over the row while at least one press on it is held.
internal class RowHighlightNode(private val source: InteractionSource) : Modifier.Node(), DrawModifierNode {
    var pressed = false

    override fun onAttach() {
        coroutineScope.launch {
            // Each Release or Cancel removes the Press it carries, so with two overlapping presses
            // the tint stays on until both have ended.
            val down = LinkedHashSet<Press>()
            source.interactions.collect { interaction ->
                when (interaction) {
                    is Press -> down += interaction
                    is Release -> down -= interaction.press
                    is Cancel -> down -= interaction.press
                }
                // Only a change between none held and some held triggers a redraw; a second press
                // while one is already down changes nothing.
                if (down.isNotEmpty() != pressed) {
                    pressed = down.isNotEmpty()
                    invalidateDraw()
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        if (pressed) drawRect(color = Color.White.copy(alpha = 0.08f))
        drawContent()
    }
}
