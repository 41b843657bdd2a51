/*
 * Adapts a host object into a (TimerAction) -> Unit function whose invoke casts the bound receiver
 * to LocalTimerHost and calls its press.
 */
package evvirel.archerytimer.ui

import evvirel.archerytimer.domain.session.TimerAction

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PressReference(host: Any) : FunctionReferenceImpl(1, host, LocalTimerHost::class.java, "press", "press(Levvirel/archerytimer/domain/session/TimerAction;)V", 0), (TimerAction) -> Unit { override fun invoke(action: TimerAction) { (receiver as LocalTimerHost).press(action) } }
