package evvirel.archerytimer.domain.session

import kotlin.math.min
import kotlin.time.Duration

/** The whole seconds a countdown shows: rounded up, so zero shows only once time is out. */
object Countdown {
    /**
     * Rounds up to whole seconds: 1 ms and 1000 ms both show 1, 1001 ms shows 2.
     */
    fun displayedSeconds(remaining: Duration): Int =
        if (remaining <= Duration.ZERO) 0 else ((remaining.inWholeMilliseconds + 999) / 1000).toInt()
}

/** Sizes (in dp) that fit the big countdown digits and messages in their box. */
object CountdownLayout {
    /** Width of one digit as a fraction of the font size. */
    private const val DIGIT_ASPECT = 0.64

    data class Size(val width: Double, val height: Double)

    /** Font size of a message of up to three lines. */
    fun messageSize(width: Double, height: Double): Double = min(width / 9, height / 3.3).coerceAtLeast(0.0)

    /** The largest font size at which the digits of [value] fit in [width] x [height]. */
    fun fontSizeFor(value: Int, width: Double, height: Double): Double {
        /**
         * A negative value counts its minus sign as a digit.
         */
        val digits = value.toString().length
        /**
         * E.g. 120 in a 192-wide box gives at most 192 / (3 × 0.64) = 100, then capped by the
         * height.
         */
        return min(width / (digits * DIGIT_ASPECT), height).coerceAtLeast(0.0)
    }

    /** The box for the digits in [size] less the side padding: all of it when wide, else room for three digits. */
    fun digitsBox(size: Size, isWide: Boolean, hPad: Double): Size {
        val width = (size.width - 2 * hPad).coerceAtLeast(0.0)
        // When narrow, the height is the smaller of half the box and the height at which three
        // digits fill the width.
        val height = if (isWide) size.height else min(size.height * 0.5, width / (3 * DIGIT_ASPECT))
        return Size(width, height.coerceAtLeast(0.0))
    }
}
