package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import evvirel.archerytimer.application.LineControl
import evvirel.archerytimer.application.RemoteFleet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.scan

/**
 * Emits an increasing count, starting at 0, each time the fleet's membership or
 * out-of-sync state changes, or any flow of a current member's session emits.
 *
 * The inner `combine` is rebuilt by [flatMapLatest] on every membership change, so
 * observers of members that have left are cancelled.
 */
private fun changes(fleet: RemoteFleet): Flow<Int> =
    fleet.membersFlow
        .flatMapLatest { members ->
            val sources = buildList {
                // The fixed source keeps the list non-empty, because combining an empty list emits
                // nothing and would stall the count.
                add(flowOf(Unit))
                add(fleet.isOutOfSyncFlow)
                members.forEach { m ->
                    val s = m.session
                    add(s.linkFlow)
                    add(s.snapshotFlow)
                    add(s.failureFlow)
                    add(s.pendingActionFlow)
                    add(s.clockOffsetFlow)
                    add(s.peerFlow)
                }
            }
            // The values are discarded and only the fact of an emission counts; combine emits only
            // once every source has emitted at least once, so one silent member flow holds back
            // all ticks.
            combine(sources) { }
        }
        .scan(0) { n, _ -> n + 1 }

/**
 * Observes the fleet as a single [FleetUi] snapshot. The tick from [changes] re-keys
 * the [remember] block so each fleet change produces a fresh snapshot.
 */
@Composable
fun rememberFleetUi(fleet: RemoteFleet): FleetUi {
    val changeFlow = remember(fleet) { changes(fleet) }
    // The initial value matches the scan seed, so the seed emission of 0 does not re-key the
    // snapshot a second time.
    val tick by changeFlow.collectAsState(initial = 0)
    return remember(fleet, tick) { FleetUi(fleet) }
}

/**
 * Observes a [LineControl] as a single immutable [LineUi] snapshot. The [remember]
 * is keyed on (group, hasChangedOver, starter, roles, currentGroup), so a new [LineUi] is built
 * whenever any of these values changes.
 */
@Composable
fun rememberLineUi(line: LineControl): LineUi {
    val group = line.groupFlow.collectAsState().value
    val changedOver = line.hasChangedOverFlow.collectAsState().value
    val starter = line.starterFlow.collectAsState().value
    val roles = line.rolesFlow.collectAsState().value
    val current = line.currentGroup
    return remember(group, changedOver, starter, roles, current) {
        // currentGroup is read directly rather than collected: it is read again on each recomposition
        // of the caller, which the fleet's changes drive.
        LineUi(
            group = group,
            currentGroup = current,
            starter = starter,
            roles = roles,
        )
    }
}
