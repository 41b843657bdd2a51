/*
 * Paints a full-screen backdrop whose colours follow a PhaseStyle. Its three mesh stops each
 * cross-fade over 450 ms when the style changes. Unless the platform reports animations off, an
 * endless drift value also sweeps between 0 and 1. At draw time the backdrop is one of three
 * things: a flat edge fill, the Mesh drawing, or a drifting radial gradient. A fixed multiply
 * vignette is then laid over whichever was drawn.
 */
package evvirel.archerytimer.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

/**
 * The living background: a colour mesh that drifts slowly, then a fixed
 * vignette. The three mesh colours cross-fade on phase change. When
 * animations are off the background holds still as the flat edge colour.
 */
@Composable
fun PhaseBackground(style: PhaseStyle, modifier: Modifier = Modifier) {
    val anim = tween<Color>(durationMillis = 450, easing = EaseInOut)

    // Stops are read by position 0, 1 and 2, so meshStops must hold at least three colours; the
    // override branch in PhaseStyle always builds exactly three.
    val corner by animateColorAsState(style.meshStops[0], anim, label = "mesh.corner")
    val edge by animateColorAsState(style.meshStops[1], anim, label = "mesh.edge")
    val centre by animateColorAsState(style.meshStops[2], anim, label = "mesh.centre")

    val animationsOff = LocalPlatform.current.animationsOff()

    // The drift only lives while motion is allowed.
    val drift = if (animationsOff) {
        null
    } else {
        // A 20-second linear tween with Reverse repeat runs the value from 0 to 1 and back again
        // every 40 seconds.
        rememberInfiniteTransition(label = "mesh")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 20_000, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "mesh.drift",
            )
    }

    // Remembered so the same Mesh instance is reused across recompositions instead of being
    // rebuilt.
    val mesh = remember { Mesh() }

    Spacer(
        modifier
            .fillMaxSize()
            .drawBehind {
                // drift.value is read inside the draw block, so each animation frame only redraws
                // and does not recompose.
                if (drift == null) {
                    drawRect(color = edge)
                } else if (meshDrawn) {
                    mesh.draw(
                        drawContext.canvas, size.width, size.height,
                        drift.value,
                        corner, edge, centre,
                    )
                } else {
                    // Fallback: a radial bloom whose centre drifts with the animation.
                    val dx = drift.value * 0.08f
                    val colors = listOf(centre, edge, corner)
                    // At drift 1, dx is 0.08, so on a 1000×2000 area the glow centre sits at (420,
                    // 1160).
                    val glowCentre = Offset(
                        size.width * (0.5f - dx),
                        size.height * (0.5f + dx),
                    )
                    // Radius is 0.6 of the diagonal: about 1342 px for 1000×2000, whose diagonal
                    // is about 2236.
                    drawRect(
                        brush = Brush.radialGradient(
                            colors,
                            center = glowCentre,
                            radius = hypot(size.width.toDouble(), size.height.toDouble())
                                .toFloat() * 0.6f,
                        ),
                    )
                }
                // Fixed vignette — centred on the screen, and multiply so it
                // only ever darkens.
                val r = 620.dp.toPx()
                // Fraction of the radius where darkening starts: 40/620 ≈ 0.065. Both values are
                // in px, so the ratio stays the same at any density.
                val clear = 40.dp.toPx() / r
                // Drawn last so it covers whichever background branch ran; the edge reaches 18%
                // black at 620 dp, and the gradient clamps beyond that.
                drawRect(
                    brush = Brush.radialGradient(
                        0.0f to Color.Transparent,
                        clear to Color.Transparent,
                        1.0f to Color.Black.copy(alpha = 0.18f),
                        center = this.center,
                        radius = r,
                    ),
                    blendMode = BlendMode.Multiply,
                )
            },
    )
}
