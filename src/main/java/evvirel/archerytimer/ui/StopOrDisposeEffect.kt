/*
 * When the lifecycle stops or the effect is disposed, tells the held LocalTimerHost that the timer
 * is no longer shown.
 */
package evvirel.archerytimer.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class StopOrDisposeEffect(private val scope: LifecycleStartStopEffectScope, private val host: LocalTimerHost) : LifecycleStopOrDisposeEffectResult { override fun runStopOrDisposeEffect() { host.timerShown(false) } }
