package evvirel.archerytimer.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.session.CountdownLayout

/**
 * Room around each glyph so its shadow is not clipped: the bounds are widened
 * by [bleed] and the content is padded back in by the same amount.
 */
private val ShadowBleed = PaddingValues(start = 24.dp, top = 48.dp, end = 16.dp, bottom = 40.dp)

/**
 * Draws the countdown value as large white digits, each sliding up into place when it changes.
 */
@Composable
fun BigNumber(
    value: Int,
    box: CountdownLayout.Size,
) {
    // Font size for the digit count of this value, fitted to the box.
    val size = CountdownLayout.fontSizeFor(value, box.width * 0.66 / 0.64, box.height)
    // Also serves as the single accessibility label, since the per-digit nodes are hidden from
    // semantics below.
    val text = "$value"
    val density = LocalDensity.current
    // Tabular figures keep every digit the same width so the row does not jitter as values change.
    val style = TextStyle(
        color = Color.White,
        fontFamily = rounded,
        fontSize = dpAsSp(size.dp),
        lineHeight = dpAsSp(size.dp),
        fontWeight = FontWeight.ExtraBold,
        fontFeatureSettings = "tnum",
        shadow = with(density) {
            // Shadow falls 8dp downward with a 24dp blur; the larger top and bottom bleed values
            // leave room for that spread.
            Shadow(Color.Black.copy(alpha = 0.18f), Offset(0f, 8.dp.toPx()), 24.dp.toPx())
        },
    )
    Box(
        Modifier
            .clearAndSetSemantics { contentDescription = text }
            // Offscreen: the shadow paints inside the bleed band, which the
            // layer must keep so it is not clipped.
            .bleed(ShadowBleed)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .padding(ShadowBleed),
        contentAlignment = Alignment.TopStart,
    ) {
        // Row, not Text: one node per character so each digit animates on its own.
        Row(verticalAlignment = Alignment.Top) {
            // Digit count is part of the key, so when the value gains or loses a digit the whole
            // row is rebuilt rather than animated; positions would otherwise shift and each slot
            // would slide between unrelated digits.
            key(text.length) {
                // Each slot is positional, so a digit animates only when the character at its
                // index changes; unchanged digits stay still.
                text.forEach { digit ->
                    AnimatedContent(
                        targetState = digit,
                        modifier = Modifier.bleed(ShadowBleed),
                        transitionSpec = {
                            (slideInVertically { it } + fadeIn()) togetherWith
                                (slideOutVertically { -it } + fadeOut())
                        },
                        label = "digit",
                    ) { shown ->
                        BasicText(shown.toString(), style = style)
                    }
                }
            }
        }
    }
}
