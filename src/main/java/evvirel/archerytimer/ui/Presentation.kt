/*
 * Turns domain values into screen text through the given Localizer: each timer action becomes a
 * button title and each sync error a sentence, while diagnostic keeps the untranslated code and
 * detail.
 */
package evvirel.archerytimer.ui

import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.ui.localization.Localizer

/**
 * As an expression, this when must cover every TimerAction without an else branch, so a new action
 * fails to compile until it gets a title here.
 */
fun TimerAction.title(strings: Localizer): String = when (this) {
    TimerAction.start -> strings.get(L.general.start_timer)
    TimerAction.skip -> strings.get(L.action.skip)
    TimerAction.pause -> strings.get(L.app.pause)
    TimerAction.resume -> strings.get(L.general.play)
    TimerAction.reset -> strings.get(L.general.reset)
    TimerAction.next -> strings.get(L.general.next)
    TimerAction.restart -> strings.get(L.action.start_again)
    TimerAction.close -> strings.get(L.action.close)
    TimerAction.standby -> strings.get(L.app.competition_standby)
}

/**
 * Several errors share one sentence and any data carried by the is-matched cases is ignored, so
 * only diagnostic still tells them apart.
 */
fun SyncError.sentence(strings: Localizer): String = when (this) {
    SyncError.unreachable, SyncError.unanswered -> strings.get(L.app.error_not_answering)
    SyncError.rejected, is SyncError.handshakeFailed -> strings.get(L.app.error_wrong_code)
    is SyncError.listenerFailed -> strings.get(L.app.error_local_network)
    is SyncError.networkUnavailable -> strings.get(L.app.error_no_network)
    SyncError.notConnected, SyncError.noRoute,
    SyncError.silent, is SyncError.deliveryFailed -> strings.get(L.app.error_device_gone)
    SyncError.unsupported, is SyncError.activationFailed -> strings.get(L.app.error_generic)
}

/**
 * The cause of a failure in translation-free form: the [SyncError.code] plus, when there is
 * one, the [SyncError.detail] on its own line.
 */
val SyncError.diagnostic: String
    get() = detail?.let { "$code\n$it" } ?: code
