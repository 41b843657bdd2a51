package evvirel.archerytimer.ui

import androidx.compose.runtime.Immutable
import evvirel.archerytimer.domain.sync.LineLabel
import kotlin.uuid.Uuid

/** Line labels: the group, the current group, the starter and the roles keyed by id. */
@Immutable
data class LineUi(
    val group: LineLabel?,
    val currentGroup: LineLabel?,
    val starter: LineLabel?,
    val roles: Map<Uuid, LineLabel>,
)
