package evvirel.archerytimer.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * Extra room around each big-number glyph so its shadow has space to draw past the text's own
 * bounds.
 */
private lateinit var ShadowBleed: PaddingValues

/** The new digit slides in from above while the old one slides down and fades out. */
private fun AnimatedContentTransitionScope<Char>.bigNumberTransform(): ContentTransform {
    // Both slides share one tween; the incoming digit starts two fifths of its height above and
    // the outgoing one ends two fifths below, so a 100px glyph moves 40px.
    val slide = tween<IntOffset>(durationMillis = 180, easing = FastOutSlowInEasing)
    return (
        slideInVertically(slide) { -it * 2 / 5 } + fadeIn(animationSpec = tween(180))
    ) togetherWith
        (
            slideOutVertically(slide) { it * 2 / 5 } +
                fadeOut(animationSpec = tween(120))
        ) using
        // No clipping, so the shadow bleed and the sliding digits stay visible outside the
        // animated bounds.
        SizeTransform(clip = false)
}

@Composable
private fun AnimatedContentScope.BigNumberGlyph(
    style: TextStyle,
    shown: Char,
) {
    // ShadowBleed must be set before the first composition of this glyph, or reading it throws.
    Text(
        modifier = Modifier.padding(ShadowBleed),
        text = shown.toString(),
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}

/** Replaces the big number's semantics with its spoken text. */
private fun setBigNumberDescription(
    text: String,
    receiver: SemanticsPropertyReceiver,
) {
    receiver.contentDescription = text
}

/**
 * Measured as if the content were [bleed] larger on every side, yet reported at the unbled size and
 * placed shifted back by the start/top bleed, so the extra ink hangs off-layout — it draws (layouts
 * aren't clipped) but takes no space.
 */
private fun MeasureScope.placeBleed(
    bleed: PaddingValues,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Bleed is read as left/right under Ltr on purpose, because placement with place() and the
    // offset here are both in absolute left/right terms.
    val left = bleed.calculateLeftPadding(LayoutDirection.Ltr).roundToPx()
    val right = bleed.calculateRightPadding(LayoutDirection.Ltr).roundToPx()
    val top = bleed.calculateTopPadding().roundToPx()
    val bottom = bleed.calculateBottomPadding().roundToPx()
    // Loosen the incoming constraints by the total bleed so the child can measure up to its full
    // padded size; e.g. 4px per side on a 100px max width lets the child take 108px.
    val placeable = measurable.measure(constraints.offset(left + right, top + bottom))
    return layout(
        width = (placeable.width - left - right)
            .coerceAtLeast(0)
            .let(constraints::constrainWidth),
        height = (placeable.height - top - bottom)
            .coerceAtLeast(0)
            .let(constraints::constrainHeight),
    ) {
        // Negative offsets pull the bleed back out past the reported box, so the glyph itself
        // lines up with the layout edges while the shadow room sits outside them.
        placeable.place(-left, -top)
    }
}

@Composable
private fun PhaseLabelText(
    label: String,
    isWide: Boolean,
    baseTextSize: TextUnit,
) {
    val labelColor = Color.White.copy(alpha = 0.92f)
    val labelStyle = roundedStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = if (isWide) 18.sp else baseTextSize
    )
    Text(
        overflow = TextOverflow.Ellipsis,
        text = label,
        textAlign = TextAlign.Center,
        color = labelColor,
        maxLines = if (isWide) 1 else 2,
        style = labelStyle
    )
}
