package evvirel.archerytimer.domain.sync

/** A shooting line: AB and CD take turns; in alternate shooting it names the side. */
enum class LineLabel {
    AB, CD;

    /**
     * Each label is the other's opposite, so calling other twice gives back the same line.
     */
    val other: LineLabel get() = if (this == AB) CD else AB
}
