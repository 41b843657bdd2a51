package evvirel.archerytimer.ui

/**
 * A QR code as a square grid of modules, independent of the platform encoder's matrix type.
 * [get] is true for a dark module.
 */
class QrModules internal constructor(val size: Int, private val bits: BooleanArray) {
    /**
     * Row-major lookup; x and y must each be in 0 until size.
     */
    operator fun get(x: Int, y: Int): Boolean = bits[y * size + x]
}
