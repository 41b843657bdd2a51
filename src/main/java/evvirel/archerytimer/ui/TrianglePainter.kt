/*
 * Draws indexed triangles with per-vertex colours directly on the Skia canvas behind a Compose
 * canvas.
 */
package evvirel.archerytimer.ui

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.VertexMode

class TrianglePainter {
    /**
     * Opaque white multiplies as one under MODULATE, so vertex colours come out unchanged.
     */
    private val paint = Paint().apply { color = 0xFFFFFFFF.toInt() }

    fun draw(
        canvas: androidx.compose.ui.graphics.Canvas,
        positions: FloatArray,
        colors: IntArray,
        indices: ShortArray,
    ) {
        // Positions are x,y pairs, colors has one entry per vertex, and every three indices form a
        // triangle.
        canvas.nativeCanvas.drawVertices(
            VertexMode.TRIANGLES,
            positions,
            colors,
            null,
            indices,
            BlendMode.MODULATE,
            paint,
        )
    }
}
