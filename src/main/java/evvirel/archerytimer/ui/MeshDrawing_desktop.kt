package evvirel.archerytimer.ui

/**
 * The desktop build always draws the mesh.
 */
actual val meshDrawn: Boolean = true
