package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.TimerAction
import kotlin.math.max

/**
 * What a shared timer tells the devices that drive it. While counting, [deadline] is the wall time
 * the current countdown ends; otherwise [remaining] holds its seconds. [restartAt] is a pending
 * automatic restart, [sentAt] when the host sent this.
 */
data class TimerSnapshot(
    val phase: TimerPhase,
    val presetID: String,
    /** A catalog key or the preset's own text. */
    val presetTitle: String,
    val sentAt: WallTime,
    val repetitionLabel: Repetition? = null,
    val alternate: Boolean = false,
    val actions: List<TimerAction> = emptyList(),
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val deadline: WallTime? = null,
    val remaining: Double = 0.0,
    val restartAt: WallTime? = null,
    val lineLabel: LineLabel? = null,
) {
    fun isAlternate(): Boolean = alternate

    /** Seconds left of the current countdown at [now] (on the host's clock), never below zero. */
    fun secondsLeft(now: WallTime): Double = deadline?.let { max(0.0, it.timeIntervalSince(now)) } ?: remaining

    /** One line of `key=value&…` text that [decode] reads back. */
    fun encode(): String = Query.write(
        "phase" to phase, "preset" to presetID, "title" to presetTitle, "sent" to sentAt.epochMillis,
        "rep" to repetitionLabel?.let { "${it.index}/${it.count}" }, "alt" to flag(alternate),
        "actions" to actions.joinToString(","), "running" to flag(isRunning), "paused" to flag(isPaused),
        "deadline" to deadline?.epochMillis, "remaining" to remaining, "restart" to restartAt?.epochMillis,
        "line" to lineLabel,
    )

    companion object {
        // decode treats anything other than "1" as false.
        private fun flag(on: Boolean) = if (on) "1" else "0"

        /** The snapshot [encode] wrote, or null for any other text. */
        fun decode(text: String): TimerSnapshot? {
            val q = Query.read(text.trim()) ?: return null
            // A time that is absent stays null, but one that is present and not a number rejects
            // the whole snapshot.
            val time = listOf("sent", "deadline", "restart")
                .associateWith { key -> q[key]?.let { it.toLongOrNull()?.let(::WallTime) ?: return null } }
            // Phase, preset, title and sent are required; an unknown action or line rejects the
            // snapshot; missing flags read as false.
            return TimerSnapshot(
                phase = TimerPhase.entries.find { it.name == q["phase"] } ?: return null,
                presetID = q["preset"] ?: return null,
                presetTitle = q["title"] ?: return null,
                sentAt = time["sent"] ?: return null,
                repetitionLabel = q["rep"]?.let { rep ->
                    val (index, count) = rep.split('/').map { it.toIntOrNull() ?: return null }.takeIf { it.size == 2 } ?: return null
                    // Only an exact "index/count" pair of integers is accepted.
                    Repetition(index, count)
                },
                alternate = q["alt"] == "1",
                actions = q["actions"].orEmpty().split(',').filter { it.isNotEmpty() }
                    .map { a -> TimerAction.entries.find { it.name == a } ?: return null },
                isRunning = q["running"] == "1",
                isPaused = q["paused"] == "1",
                deadline = time["deadline"],
                remaining = q["remaining"]?.let { it.toDoubleOrNull() ?: return null } ?: 0.0,
                restartAt = time["restart"],
                lineLabel = q["line"]?.let { l -> LineLabel.entries.find { it.name == l } ?: return null },
            )
        }
    }
}
