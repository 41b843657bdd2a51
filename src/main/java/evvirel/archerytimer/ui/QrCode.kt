package evvirel.archerytimer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.floor

/** Quiet zone (in modules) kept around the matrix. */
const val QR_QUIET_ZONE = 4

/**
 * Draws [text] as a QR code with a fixed quiet zone on every side. Renders nothing if the
 * platform encoder cannot produce a matrix, so callers need no fallback of their own.
 */
@Composable
fun QrCode(
    text: String,
    modifier: Modifier = Modifier,
    modules: Color = Color.Black,
    background: Color = Color.White,
    description: String? = null,
) {
    // Keyed on text, so encoding reruns only when the text changes. A null matrix returns before
    // the Canvas, so nothing is laid out or drawn.
    val matrix = remember(text) { encodeQr(text) } ?: return
    Canvas(
        modifier = modifier.then(
            if (description != null) Modifier.semantics { contentDescription = description } else Modifier,
        ),
    ) {
        // Fills the whole canvas, which covers the quiet zone and any leftover margin from
        // rounding px down.
        drawRect(background)
        val cells = matrix.size + 2 * QR_QUIET_ZONE
        // Largest whole pixel per module that still fits the shorter edge.
        val px = floor(minOf(size.width, size.height) / cells).coerceAtLeast(1f)
        // Centres the whole grid and then steps in past the quiet zone. For example, a 300x200
        // canvas and a 25-module code give 33 cells and px = floor(200/33) = 6, so the grid is 198
        // px and originX = floor(102/2) + 24 = 75.
        val originX = floor((size.width - px * cells) / 2) + px * QR_QUIET_ZONE
        val originY = floor((size.height - px * cells) / 2) + px * QR_QUIET_ZONE
        val module = Size(px, px)
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix.get(x, y)) {
                    drawRect(
                        color = modules,
                        topLeft = Offset(originX + x * px, originY + y * px),
                        size = module,
                    )
                }
            }
        }
    }
}
