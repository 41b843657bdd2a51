package evvirel.archerytimer.ui

import evvirel.archerytimer.domain.session.TimerAction

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to LocalTimerHost.press; the receiver must be a LocalTimerHost, or the cast in
 * invoke throws.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PressRef3(host: Any) : FunctionReferenceImpl(1, host, LocalTimerHost::class.java, "press", "press(Levvirel/archerytimer/domain/session/TimerAction;)V", 0), (TimerAction) -> Unit { override fun invoke(p0: TimerAction) { (receiver as LocalTimerHost).press(p0) } }
