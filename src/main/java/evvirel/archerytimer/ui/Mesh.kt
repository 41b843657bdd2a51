package evvirel.archerytimer.ui

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import kotlin.ranges.coerceIn

/**
 * A Hermite patch of colour over a 3×3 grid of control points, drawn as a triangulated mesh.
 *
 * Each control point has a position and a colour; both are interpolated across the patch. The
 * [drift] passed to [draw] shifts the inner control points, bending the patch.
 */
internal class Mesh(private val steps: Int = 8) {
  /**
   * Two cells per control segment: the 3×3 grid has two segments each way, each split into steps
   * cells.
   */
  private val cells = steps * 2
  private val side = cells + 1

  // Reused across draw() calls.
  private val positions = FloatArray(side * side * 2)
  private val colors = IntArray(side * side)
  /**
   * Two triangles per cell; indices are shorts, so side * side must stay within Short range (steps
   * 8 gives 289 vertices).
   */
  private val indices: ShortArray
  private val painter = TrianglePainter()

  // The Hermite basis evaluated in advance for every grid step, with the segment each step
  // falls in.
  private val segment = IntArray(side)
  private val weights = FloatArray(side * 4)

  // Control values for surface(): x, y and the three colour channels of the nine control points.
  private val px = FloatArray(9)
  private val py = FloatArray(9)
  private val channels = Array(3) { FloatArray(9) }

  // Scratch for surface(): the three rows interpolated at one column.
  private val row = FloatArray(3)

  init {
    indices = ShortArray(cells * cells * 6)
    var i = 0
    for (row in 0 until cells) {
      for (col in 0 until cells) {
        val i0 = (row * side + col).toShort()
        val i1 = (row * side + col + 1).toShort()
        val i2 = ((row + 1) * side + col).toShort()
        val i3 = ((row + 1) * side + col + 1).toShort()
        indices[i++] = i0
        indices[i++] = i1
        indices[i++] = i2
        indices[i++] = i1
        indices[i++] = i3
        indices[i++] = i2
      }
    }

    for (k in 0 until side) {
      val t = k / steps.toFloat()
      // t runs 0..2; clamping to 1 keeps the last vertex (t = 2) in the second segment with u = 1
      // rather than starting a third.
      val segment = minOf(t.toInt(), 1)
      val u = t - segment
      val u2 = u * u
      val u3 = u2 * u
      this.segment[k] = segment
      // Cubic Hermite basis h00, h10, h01, h11 at u; for steps 8, k 4 gives u 0.5 and weights 0.5,
      // 0.125, 0.5, -0.125.
      weights[k * 4 + 0] = 2 * u3 - 3 * u2 + 1
      weights[k * 4 + 1] = u3 - 2 * u2 + u
      weights[k * 4 + 2] = -2 * u3 + 3 * u2
      weights[k * 4 + 3] = u3 - u2
    }
  }

  fun draw(canvas: Canvas, width: Float, height: Float, drift: Float, corner: Color, edge: Color, centre: Color) {
    // Drift moves the inner control points by at most 0.08 of the patch per unit of drift; corners
    // never move.
    val ctlD = drift * 0.08f

    setPoint(0, 0f, 0f)
    setPoint(1, 0.5f + ctlD, 0f)
    setPoint(2, 1f, 0f)
    setPoint(3, 0f, 0.5f - ctlD)
    setPoint(4, 0.5f - ctlD, 0.5f + ctlD)
    setPoint(5, 1f, 0.5f + ctlD)
    setPoint(6, 0f, 1f)
    setPoint(7, 0.5f - ctlD, 1f)
    setPoint(8, 1f, 1f)

    // Point 4 is the centre; even points are corners, odd ones edges.
    for (i in 0 until 9) {
      setColor(i, if (i == 4) centre else if (i % 2 == 0) corner else edge)
    }

    for (row in 0 until side) {
      for (col in 0 until side) {
        val v = row * side + col
        positions[v * 2 + 0] = width * surface(px, col, row)
        positions[v * 2 + 1] = height * surface(py, col, row)
        // Hermite overshoot can push channels outside 0..1, so each is clamped before building the
        // colour.
        val r = surface(channels[0], col, row).coerceIn(0f, 1f)
        val g = surface(channels[1], col, row).coerceIn(0f, 1f)
        val b = surface(channels[2], col, row).coerceIn(0f, 1f)
        colors[v] = Color(r, g, b).toArgb()
      }
    }

    painter.draw(canvas, positions, colors, indices)
  }

  private fun setColor(i: Int, c: Color) {
    channels[0][i] = c.red
    channels[1][i] = c.green
    channels[2][i] = c.blue
  }

  private fun setPoint(i: Int, x: Float, y: Float) {
    px[i] = x
    py[i] = y
  }

  /**
   * The Hermite surface over a 3×3 control grid: each row of the grid is interpolated at [col],
   * then the three results are interpolated at [row].
   */
  private fun surface(g: FloatArray, col: Int, row: Int): Float {
    for (r in 0 until 3) this.row[r] = along(g[r * 3 + 0], g[r * 3 + 1], g[r * 3 + 2], col)
    return along(this.row[0], this.row[1], this.row[2], row)
  }

  private fun along(p0: Float, p1: Float, p2: Float, k: Int): Float {
    val d0 = p1 - p0
    // Tangents: one-sided at the ends, central difference at the middle point, so both segments
    // share the tangent at p1.
    val d1 = (p2 - p0) / 2
    val d2 = p2 - p1
    val w = k * 4
    // Segment 0 runs p0 to p1, segment 1 runs p1 to p2, each with its own end tangents.
    return if (segment[k] == 0) {
      weights[w + 0] * p0 + weights[w + 1] * d0 + weights[w + 2] * p1 + weights[w + 3] * d1
    } else {
      weights[w + 0] * p1 + weights[w + 1] * d1 + weights[w + 2] * p2 + weights[w + 3] * d2
    }
  }
}
