/*
 * Maps a flow of optional hosts to a flow of booleans, true while a host is present, passing each
 * value on as it arrives.
 */
package evvirel.archerytimer.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalTimerHostMappedFlow(
  private val upstream: Flow<LocalTimerHost?>,
) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Each collection starts its own upstream collection through a fresh wrapper.
    upstream.collect(LocalTimerHostMappedCollector(collector))
  }
}

/** Passes on whether a host is present. */
class LocalTimerHostMappedCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<LocalTimerHost?> {
  override suspend fun emit(value: LocalTimerHost?) = downstream.emit(value != null)
}
