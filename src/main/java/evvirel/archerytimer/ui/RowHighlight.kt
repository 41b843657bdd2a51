package evvirel.archerytimer.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/**
 * Indication for whole-row tap highlights. It is a single shared instance, so equality is identity.
 */
internal object RowHighlight : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        RowHighlightNode(interactionSource)

    /**
     * Identity equality keeps Compose treating this indication as unchanged across recompositions,
     * and hashCode stays consistent with it.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = System.identityHashCode(this)
}
