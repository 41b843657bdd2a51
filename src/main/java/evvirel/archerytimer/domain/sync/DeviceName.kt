package evvirel.archerytimer.domain.sync

/** The name this device shows to others. */
object DeviceName {
    const val MAX_LENGTH = 30

    private val adjectives = listOf("Swift", "Steady", "Golden", "Silver", "Quiet", "Bright", "Bold", "Keen")
    private val nouns = listOf("Arrow", "Falcon", "Target", "Quiver", "Fletch", "Hawk", "Bow", "Oak")

    /** [name] without surrounding spaces, cut to [MAX_LENGTH] characters ("" for null). */
    fun trimmed(name: String?): String {
        val cut = name.orEmpty().trim().take(MAX_LENGTH)
        // Cutting can split a surrogate pair, so a trailing high surrogate is dropped, and any
        // spaces it leaves are trimmed.
        return (if (cut.lastOrNull()?.isHighSurrogate() == true) cut.dropLast(1) else cut).trimEnd()
    }

    /** A random name, never [current], with the kind appended when it is known. */
    fun random(kind: PeerDescriptor.Kind, current: String): String {
        val suffix = if (kind == PeerDescriptor.Kind.unknown) "" else " " + kind.displayName
        // There are 64 combinations, so a different name is soon found.
        while (true) {
            val name = "${adjectives.random()} ${nouns.random()}$suffix"
            // Compared with the trimmed current name, the form it is shown in.
            if (name != trimmed(current)) return name
        }
    }
}
