package evvirel.archerytimer.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.stubs.CameraStub
import evvirel.archerytimer.stubs.StoreStub
import evvirel.archerytimer.ui.CodeScanner
import evvirel.archerytimer.ui.PlatformUi
import evvirel.archerytimer.ui.ScanEvent
import evvirel.archerytimer.ui.StoreTarget

/** The desktop's [PlatformUi]: Escape is Back, the display claim goes to [awake], store and camera to their stand-ins. */
class DesktopPlatform(
    private val awake: IdlePort,
    private val store: StoreStub?,
    camera: CameraStub?,
) : PlatformUi {
    /**
     * enabled is updated on each recomposition without registering the handler again.
     */
    private class Back(var enabled: Boolean, val run: () -> Unit)

    /** The Back handlers in composition order; the last enabled one takes Escape. */
    private val backs = mutableListOf<Back>()

    /** Hands Escape to the innermost enabled Back handler; false when there is none. */
    fun back(): Boolean = backs.lastOrNull { it.enabled }?.let { it.run(); true } ?: false

    @Composable
    override fun KeepScreenOn(enabled: Boolean) {
        // The effect is keyed on enabled. A change first disposes the old effect, which ends the
        // claim only if it began, so begin and end always come in pairs.
        DisposableEffect(enabled) {
            if (enabled) awake.begin()
            onDispose { if (enabled) awake.end() }
        }
    }

    @Composable
    override fun BackHandler(enabled: Boolean, onBack: () -> Unit) {
        // The latest onBack is kept here, so the one remembered Back always calls the current
        // lambda.
        val current = rememberUpdatedState(onBack)
        val back = remember { Back(enabled) { current.value() } }
        back.enabled = enabled
        // The handler is added on entering composition and removed on leaving. A later entry sits
        // further down the list and takes Escape first.
        DisposableEffect(back) {
            backs += back
            onDispose { backs -= back }
        }
    }

    /** A desktop needs no notification permission: reported asked at once. */
    @Composable
    override fun NotificationPermissionRequest(enabled: Boolean, onResult: () -> Unit) {
        // The result is reported each time enabled turns true.
        LaunchedEffect(enabled) { if (enabled) onResult() }
    }

    @Composable
    override fun animationsOff(): Boolean = false

    /**
     * The jar manifest's implementation version, or "dev" when the app runs without one.
     */
    override val versionLabel: String = DesktopPlatform::class.java.`package`?.implementationVersion ?: "dev"

    override val storeName: String get() = store?.storeName ?: ""

    override fun openStore(target: StoreTarget) {
        store?.openStore(if (target == StoreTarget.thisApp) "this archery timer" else "the maker's other app")
    }

    /**
     * The target is not looked at: either one is offered whenever a store exists.
     */
    override fun offersStore(target: StoreTarget): Boolean = store != null

    override val pastesLinks: Boolean get() = true

    /** The camera stand-in's reading as scan events. */
    override val codeScanner: CodeScanner? = camera?.let {
        // A reading of null counts as a cancelled scan.
        object : CodeScanner {
            override fun scan(report: (ScanEvent) -> Unit) = report(
                if (!it.available) ScanEvent.Unavailable else it.read()?.let(ScanEvent::Scanned) ?: ScanEvent.Cancelled
            )
        }
    }
}
