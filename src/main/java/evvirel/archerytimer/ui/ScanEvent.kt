package evvirel.archerytimer.ui

// The outcome of a scan request: the scanned text, or why no text was produced.
sealed interface ScanEvent {
    /**
     * Only this case carries text; the others give why none came.
     */
    data class Scanned(val text: String) : ScanEvent
    data object Downloading : ScanEvent
    data object Cancelled : ScanEvent
    data object Unavailable : ScanEvent
    data object CameraDenied : ScanEvent
}
