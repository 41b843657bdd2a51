package evvirel.archerytimer.ui

/**
 * Whether the current press started on a field.
 */
internal class FieldPresses {
    /**
     * Set by claimPresses and cleared by releaseFocusOnPress after each press; starts unclaimed.
     */
    var claimed: Boolean = false
}
