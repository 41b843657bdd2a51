package evvirel.archerytimer.application

import evvirel.archerytimer.domain.sync.LineLabel
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Gives the driven timers their lines: one group (AB or CD) that shoots first, or alternating sides. */
class LineControl(private val fleet: RemoteFleet, scope: CoroutineScope) {
    private val group = MutableStateFlow<LineLabel?>(null)
    private val starter = MutableStateFlow<LineLabel?>(null)
    private val roles = MutableStateFlow<Map<Uuid, LineLabel>>(emptyMap())

    /** The group chosen to shoot first. */
    val groupFlow: StateFlow<LineLabel?> = group.asStateFlow()
    /** The side chosen to start in alternate shooting. */
    val starterFlow: StateFlow<LineLabel?> = starter.asStateFlow()
    /** Each driven timer's line. */
    val rolesFlow: StateFlow<Map<Uuid, LineLabel>> = roles.asStateFlow()

    /** The group shooting now on the lead timer, else the one chosen. */
    val currentGroup: LineLabel? get() = fleet.snapshot?.lineLabel ?: group.value

    /** The lead timer has moved on to the other group. */
    val hasChangedOverFlow: StateFlow<Boolean> = combine(group, fleet.watch { fleet.snapshot?.lineLabel }) { chosen, now ->
        chosen != null && now != null && now != chosen
    }.stateIn(scope, SharingStarted.Eagerly, false)

    init {
        // Timers that join after a group was chosen get it too; those that leave lose their role.
        // Undispatched, so the members of the moment are taken before any choice is made.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            fleet.membersFlow.collect { ms ->
                val chosen = group.value
                roles.value = buildMap {
                    // A member keeps the role it has. Otherwise it gets the chosen group, which is
                    // also sent to it, and with no group it gets no role. Members that left drop
                    // out because the map is rebuilt from the current ones.
                    for (m in ms) put(m.peer.id, roles.value[m.peer.id] ?: chosen?.also(m.session::assign) ?: continue)
                }
            }
        }
    }

    /** Alternate shooting: [ids] get sides in turn, the first one [option]. */
    fun chooseStarter(option: LineLabel, ids: List<Uuid>) {
        // Clearing the group stops timers that join later from being given one.
        group.value = null
        starter.value = option
        // With ids [a, b, c] and option X, a and c get X and b gets X.other.
        assign(ids.withIndex().associate { (i, id) -> id to if (i % 2 == 0) option else option.other })
    }

    /** Every driven timer gets [option], the group that shoots first. */
    fun chooseGroup(option: LineLabel) {
        starter.value = null
        group.value = option
        // Only current members are given the group here. Timers that join later get it from the
        // collector in init.
        assign(fleet.members.associate { it.peer.id to option })
    }

    private fun assign(lines: Map<Uuid, LineLabel>) {
        // The map is replaced as a whole, so any id not in lines loses its role.
        roles.value = lines
        fleet.members.forEach { m -> lines[m.peer.id]?.let(m.session::assign) }
    }
}
