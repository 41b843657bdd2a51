/*
 * Runs when the lifecycle stops or the effect leaves composition, and tells the container that the
 * device list is no longer shown.
 */
package evvirel.archerytimer.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

internal class DeviceListStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val container: AppContainerApi
) : LifecycleStopOrDisposeEffectResult {
    public override fun runStopOrDisposeEffect() {
        container.deviceListShown(false)
    }
}
