package evvirel.archerytimer.application

import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.TimerSnapshot
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8
import kotlin.uuid.Uuid

/**
 * The messages between a shared timer (the host) and a device that drives it, one text line each:
 * a word, then its URL-encoded arguments separated by spaces.
 */
sealed interface SyncMessage {
    /** First line from a remote: who it is and the pairing code it was given. */
    data class Hello(val id: Uuid, val code: String, val name: String) : SyncMessage

    /** The host took the code. */
    data object Welcome : SyncMessage

    /** The host refused the code and closes the link. */
    data object Refused : SyncMessage

    /** The host's timer, sent at once after [Welcome] and after every change. */
    data class Snapshot(val snapshot: TimerSnapshot) : SyncMessage

    /** A remote's action for the host's timer. */
    data class Action(val action: TimerAction) : SyncMessage

    /** The line the remote's line control gives the host's timer; null for none. */
    data class Line(val line: LineLabel?) : SyncMessage

    /**
     * Each message is one line with no newline inside it. The reader splits on single spaces, so
     * every argument is URL-encoded, and a null line goes out as "-".
     */
    fun encode(): String = when (this) {
        is Hello -> line("hello", id, code, name)
        Welcome -> "welcome"
        Refused -> "refused"
        is Snapshot -> line("snapshot", snapshot.encode())
        is Action -> line("action", action)
        is Line -> line("line", line ?: "-")
    }

    /**
     * The service type is shared by both ends: a host advertising another type is never found by
     * the browsing remotes.
     */
    companion object {
        /** The DNS-SD service type that sharing timers advertise and remotes browse. */
        const val SERVICE_TYPE = "_archerytimer._tcp.local."

        /**
         * URLEncoder writes a space as "+", so an argument never breaks the split in decode. For
         * example, the name "Lane 3" is sent as "Lane+3".
         */
        private fun line(word: String, vararg args: Any) =
            (listOf(word) + args.map { URLEncoder.encode(it.toString(), UTF_8) }).joinToString(" ")

        /** The message [encode] wrote, or null for any other line. */
        fun decode(text: String): SyncMessage? = try {
            // Trimming drops a trailing line end or stray spaces. An empty line gives the word "",
            // which falls to the else branch and yields null.
            val parts = text.trim().split(' ')
            // Arguments are decoded before the word is matched, so a bad percent escape in any
            // argument rejects the whole line.
            val args = parts.drop(1).map { URLDecoder.decode(it, UTF_8) }
            when (parts[0]) {
                "hello" -> Hello(Uuid.parse(args[0]), args[1], args[2])
                "welcome" -> Welcome
                "refused" -> Refused
                "snapshot" -> TimerSnapshot.decode(args[0])?.let(::Snapshot)
                "action" -> Action(TimerAction.valueOf(args[0]))
                "line" -> Line(args[0].takeIf { it != "-" }?.let(LineLabel::valueOf))
                else -> null
            }
        } catch (_: IllegalArgumentException) {
            // This covers a malformed Uuid, an enum name that does not exist, and a bad percent
            // escape.
            null
        } catch (_: IndexOutOfBoundsException) {
            // This covers fewer arguments than the word needs.
            null
        }
    }
}
