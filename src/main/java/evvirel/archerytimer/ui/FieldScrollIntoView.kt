package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.withTimeoutOrNull

/**
 * While the field is being edited, waits (at most 400 ms) for the keyboard to settle and then
 * asks for the field, plus [FIELD_ROOM_ABOVE_KEYBOARD] of room below it, to be brought into view.
 */
internal suspend fun fieldScrollIntoView(
    density: Density,
    bringIntoView: BringIntoViewRequester,
    editing: MutableState<Boolean>,
    ime: WindowInsets,
    fieldSize: MutableState<IntSize>,
) {
    if (!editing.value) return
    // A keyboard that never settles or never opens costs at most 400 ms; the field is brought into
    // view regardless.
    withTimeoutOrNull(IME_SETTLE_LIMIT_MS) { imeSettleLoop(ime, density) }
    val room = with(density) { FIELD_ROOM_ABOVE_KEYBOARD.toPx() }
    val size = fieldSize.value
    // The rect is in the field's own coordinates; the extra height keeps room visible between the
    // field and the keyboard.
    bringIntoView.bringIntoView(Rect(0f, 0f, size.width.toFloat(), size.height + room))
}
