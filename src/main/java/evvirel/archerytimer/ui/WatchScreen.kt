package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.ports.CompanionLink
import evvirel.archerytimer.domain.ports.CompanionStatus
import evvirel.archerytimer.ui.localization.LocalStrings
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.ui_watch_always_on
import evvirel.archerytimer.ui.resources.ui_watch_install_note
import evvirel.archerytimer.ui.resources.ui_watch_link
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch

private val WatchRefresh = 2.seconds

/**
 * Watch companion screen. Shows the pairing state (paired / app installed /
 * session active / reachable, plus the last sync error), install guidance and a
 * reconnect action for the paired watch. The host wires the close affordance.
 */
@Composable
fun WatchScreen(companion: CompanionLink, close: () -> Unit) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Lazy `null` = "not queried yet". Until the first poll lands only a
    // placeholder row is shown; the checklist appears with the first answer.
    val statusState = remember { mutableStateOf<CompanionStatus?>(null) }
    var status by statusState
    // Polls every two seconds, faster than the five-second check in rememberWatchPaired, so this
    // screen reflects changes quickly while open.
    PollCompanion(companion, WatchRefresh) { status = it }
    Scaffold(
        topBar = {
            FormTopBar(
                title = strings.string(Res.string.ui_watch_link),
                navigationIcon = {
                    IconButton(onClick = close) {
                        Icon(AppIcons.back, contentDescription = strings.get(L.action.back), modifier = Modifier.size(22.dp))
                    }
                },
                actions = { TextButton(onClick = close) { Text(strings.get(L.action.close), color = Accent, style = MaterialTheme.typography.titleMedium) } },
            )
        },
        // One page surface for the whole form.
        containerColor = PageBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            FormColumn {
                Spacer(Modifier.height(16.dp))
                // Reading the state once into a local lets each smart-cast on st hold for the
                // whole block.
                val st = status
                SectionCard {
                    if (st == null) {
                        FormRow(title = formRowSpinner)
                    } else {
                        WatchCheck(strings.get(L.app.watch_paired), st.isPaired)
                        RowDivider(inset = iconRowInset)
                        WatchCheck(strings.get(L.app.watch_app_installed), st.isAppInstalled)
                        RowDivider(inset = iconRowInset)
                        WatchCheck(strings.get(L.app.watch_session_active), st.isActivated)
                        RowDivider(inset = iconRowInset)
                        WatchCheck(strings.get(L.app.watch_reachable), st.isReachable)
                    }
                }
                SectionFooter(strings.string(Res.string.ui_watch_always_on))
                // Install guidance, only meaningful while the watch is paired but
                // the watch app is not installed yet.
                st?.takeIf { it.isPaired && !it.isAppInstalled }?.let {
                    Spacer(Modifier.height(24.dp))
                    SectionCard {
                        FormRow(icon = { InfoRowIcon() }, title = {
                            RowSubtitle(strings.string(Res.string.ui_watch_install_note), tint = Color.White)
                        })
                    }
                }
                // Error (when surfaced) then the manual reconnect — one grouped card.
                if (st != null && (st.lastError != null || !st.isActivated)) {
                    Spacer(Modifier.height(24.dp))
                    SectionCard {
                        // The divider follows the note only when an error exists, so the reconnect
                        // row never sits under a stray divider.
                        st.lastError?.let {
                            SyncFailureNote(it)
                            RowDivider()
                        }
                        FormRow(
                            onClick = { scope.launch { reactivateAndRefreshStatus(companion, statusState) } },
                            icon = { SyncIcon() },
                            title = { RowTitle(strings.get(L.app.reconnect), color = Accent) },
                        )
                    }
                }
                Spacer(Modifier.height(24.dp)) // breathing room after the last card
            }
        }
    }
}

/**
 * Whether a supported companion watch is paired, re-polled every five seconds.
 * `false` when no companion was injected.
 */
@Composable
fun rememberWatchPaired(companion: CompanionLink?): Boolean {
    // This early return sits before the remember call, so switching between null and non-null
    // changes which composables run in this slot; the remembered flag starts over at false each
    // time.
    if (companion == null) return false
    // Keyed on companion, so switching links resets to false until the new link's first poll
    // lands.
    val paired = remember(companion) { mutableStateOf(false) }
    // Paired counts only when the watch is also supported; a paired but unsupported watch reads as
    // false.
    PollCompanion(companion, 5.seconds) { st -> paired.value = st.isSupported && st.isPaired }
    return paired.value
}

/** Poll the injected companion's status now and every [period] while this screen is at least started (lifecycle-aware). */
@Composable
private fun PollCompanion(companion: CompanionLink, period: Duration, read: (CompanionStatus) -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on companion and lifecycle, so a new link or owner cancels the old loop and starts a
    // new one. A changed period or read lambda alone does not restart it; the first captured
    // values keep running.
    LaunchedEffect(companion, lifecycle) {
        // Polling runs only while the lifecycle is at least STARTED. On stop the block is
        // cancelled mid-delay, and on the next start it restarts with an immediate read, so a
        // returning user never waits a full period for fresh status.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // status() is read before the first delay, so the screen gets an answer as soon as
            // polling starts rather than after one period. Anything status() throws ends this
            // effect's loop.
            pollCompanionStatus(read, companion, period)
        }
    }
}

/** One checklist row: a green check or a red cross in front of [title]. */
@Composable
private fun WatchCheck(title: String, ok: Boolean) {
    FormRow(
        icon = {
            Icon(
                imageVector = if (ok) AppIcons.selected else AppIcons.cancel,
                contentDescription = null,
                tint = if (ok) Color(0xFF32BE59) else Color(0xFFE12B2B),
            )
        },
        title = { RowTitle(title) },
    )
}
