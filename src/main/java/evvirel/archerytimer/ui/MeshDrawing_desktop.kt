/*
 * Declares mesh drawing as available; the flag is fixed at true.
 */
package evvirel.archerytimer.ui

val meshDrawn: Boolean = true
