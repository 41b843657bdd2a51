package evvirel.archerytimer.ui

import evvirel.archerytimer.domain.session.Activity

/**
 * Paused is not due, while restartPending is due but not under way.
 */
fun Activity.isDue(): Boolean =
  this is Activity.counting || this is Activity.holdingZero || this is Activity.restartPending

fun Activity.isUnderWay(): Boolean = when (this) {
  is Activity.counting,
  is Activity.holdingZero,
  is Activity.paused,
  -> true
  else -> false
}
