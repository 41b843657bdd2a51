package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.session.CountdownLayout

// This excerpt of the RemoteScreen file lays out the remote screen body: a wide
// layout with the countdown beside the controls, and a narrow layout stacked in a
// column. It places the phase text, selector, action bar and strip, which live
// in the same file, and centres the countdown.
//
// Members used here, declared elsewhere in the file:
//   @Composable private fun Centre(container: AppContainerApi, fleet: FleetUi, box: CountdownLayout.Size)
//   @Composable private fun phaseTextContent(fleet: FleetUi, isWide: Boolean)
//   @Composable private fun selectorContent(showsLineControls: Boolean, line: LineUi, isAlternate: Boolean, container: AppContainerApi, fleet: FleetUi, recessed: State<Boolean>)
//   @Composable private fun barContent(actions: List<ActionUi>, fleet: FleetUi, stopDriving: () -> Unit, container: AppContainerApi, base: State<Boolean>, recessed: State<Boolean>)
//   @Composable private fun stripContent(fleet: FleetUi, line: LineUi, showsSides: Boolean, competitionMode: Boolean, container: AppContainerApi, recessed: State<Boolean>, editing: MutableState<Boolean>)
@Composable
private fun BoxWithConstraintsScope.RemoteScreenBody(
    fleet: FleetUi,
    showsLineControls: Boolean,
    line: LineUi,
    isAlternate: Boolean,
    container: AppContainerApi,
    recessed: State<Boolean>,
    actions: List<ActionUi>,
    stopDriving: () -> Unit,
    base: State<Boolean>,
    showsSides: Boolean,
    competitionMode: Boolean,
    editing: MutableState<Boolean>,
) {
    // Wide means landscape and under 480dp tall, so a tall landscape tablet still gets the
    // portrait stack. Both tests must hold.
    val isWide = maxHeight < 480.dp && maxWidth > maxHeight
    val hPad = if (isWide) 14.0 else 16.0
    val selectorReserve = if (isWide) 168.0 else 0.0
    // maxWidth and maxHeight are read as raw dp values, so CountdownLayout works in plain numbers
    // rather than Dp.
    val cw = maxWidth.value
    val ch = maxHeight.value

    // Size the countdown in the space left beside the control column.
    val availW = cw - selectorReserve
    // In landscape the 168dp control column is taken off before sizing, e.g. 800x400 gives a
    // 632x400 area. In portrait the reserve is 0, so the countdown is sized against the full
    // width.
    val box = CountdownLayout.digitsBox(CountdownLayout.Size(availW, ch.toDouble()), isWide, hPad)

    // The controls defined once here and placed into whichever container matches the
    // shape below: the column beside the countdown in landscape, the bottom rows
    // of the portrait stack.
    val phaseText: @Composable () -> Unit = { phaseTextContent(fleet, isWide = isWide) }
    // These lambdas capture the arguments once, so both layouts render the same content from the
    // same state and only the placement differs.
    val selector: @Composable () -> Unit = {
        selectorContent(
            showsLineControls = showsLineControls,
            line = line,
            isAlternate = isAlternate,
            container = container,
            fleet = fleet,
            recessed = recessed,
        )
    }
    val bar: @Composable () -> Unit = {
        barContent(
            actions = actions,
            fleet = fleet,
            stopDriving = stopDriving,
            container = container,
            base = base,
            recessed = recessed,
        )
    }
    val strip: @Composable () -> Unit = {
        stripContent(
            fleet = fleet,
            line = line,
            showsSides = showsSides,
            competitionMode = competitionMode,
            container = container,
            recessed = recessed,
            editing = editing,
        )
    }

    if (isWide) {
        // Landscape: the countdown takes the remaining width beside a fixed-width
        // column holding the phase text, line selector, action bar and side strip.
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = hPad.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
                Centre(container, fleet, box)
            }
            Spacer(Modifier.width(8.dp))
            // This width must stay equal to selectorReserve, the amount already subtracted from
            // the countdown's sizing area.
            Column(
                Modifier.width(selectorReserve.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                phaseText()
                selector()
                bar()
                strip()
            }
        }
    } else {
        // Portrait: a vertical stack. The countdown and phase text sit in the upper
        // part; below them come the line selector (when shown), the action bar and
        // the side strip, each centred horizontally.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = hPad.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one after the phase text split the leftover height evenly. That
            // keeps the countdown and phase text centred in the space above the controls.
            Spacer(Modifier.weight(1f))
            // The row height is fixed to the height digitsBox computed, so Centre gets exactly the
            // box it was sized for.
            Box(
                Modifier.fillMaxWidth().height(box.height.dp),
                contentAlignment = Alignment.Center,
            ) { Centre(container, fleet, box) }
            Box(Modifier.padding(top = 8.dp, bottom = 24.dp), contentAlignment = Alignment.TopStart) { phaseText() }
            Spacer(Modifier.weight(1f))
            // When line controls are hidden, the wrapper and its 18dp bottom padding are skipped
            // as well, so no empty gap is left above the bar.
            if (showsLineControls) {
                Box(Modifier.padding(bottom = 18.dp), contentAlignment = Alignment.TopStart) { selector() }
            }
            bar()
            Box(Modifier.padding(top = 18.dp, bottom = 24.dp), contentAlignment = Alignment.TopStart) { strip() }
        }
    }
}
