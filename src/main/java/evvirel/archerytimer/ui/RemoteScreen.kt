package evvirel.archerytimer.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.application.RemoteSession
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.domain.localization.PhaseNaming
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.presets.PresetCatalog
import evvirel.archerytimer.domain.presets.TimerPhase
import evvirel.archerytimer.domain.session.AvailableActions
import evvirel.archerytimer.domain.session.CountdownLayout
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.sync.LineLabel
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.WallTime
import evvirel.archerytimer.ui.localization.LocalStrings
import kotlin.math.ceil
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

/**
 * The bare remote display: one phase background, the shared top-controls bar, the
 * [LinkBanner] and the timing area.
 *
 * In competition mode the actions are narrowed with [AvailableActions.forBareDisplays],
 * the line controls show only for alternate series or presets that use line groups, and a
 * two-display alternate line gets a side picker. While a peer is being edited, the
 * [DeviceLineSheet] is shown for it.
 */
@Composable
fun RemoteScreen(
    container: AppContainerApi,
    fleet: FleetUi,
    openDevices: () -> Unit,
    openSettings: () -> Unit,
    stopDriving: () -> Unit,
) {
    val settings = container.settings.settingsFlow.collectAsState()
    val line = rememberLineUi(container.line)
    val competition = settings.value.competitionMode
    val editing = remember { mutableStateOf<PeerDescriptor?>(null) }
    var editedPeer by editing
    // The remote display must stay lit while it is showing, even when nobody touches it.
    KeepScreenOn()

    val snapshot = fleet.snapshot
    // Comparing with true treats a missing snapshot as not alternate.
    val alternate = snapshot?.isAlternate() == true
    // Competition mode narrows the actions to what a bare display offers.
    val actions = if (competition) AvailableActions.forBareDisplays(fleet.actions) else fleet.actions
    // Line controls only for alternate series or presets that use line groups.
    val showsLineControls = competition && (snapshot?.let {
        // A null snapshot makes the whole expression false, so no line controls show before the
        // first snapshot arrives.
        it.isAlternate() || PresetCatalog.usesLineGroups(it.presetID)
    } == true)
    // Side picking only on a two-display alternate line in competition mode.
    val sideSelectable = competition && alternate && fleet.members.size == 2

    // The phase style is derived from the fleet phase on every recomposition; only the colors are
    // animated.
    val phase = PhaseStyle(fleet.phase)
    // Shared animation values: identical transitions for every colored surface.
    val baseState = animateColorAsState(phase.base, tween(450, easing = EaseInOut), label = "base")
    val recessedState = animateColorAsState(phase.recessed, tween(450, easing = EaseInOut), label = "recessed")
    val base by baseState
    val recessed by recessedState

    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxSize()) {
        PhaseBackground(phase)

        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // TopControls receives the animated colors, so its bar fades together with the
            // background.
            TopControls(base, recessed, openDevices = openDevices, openSettings = openSettings, stopDriving = stopDriving)

            // Remembered per container so LinkBanner gets the same lambda across recompositions
            // and is not recomposed just because a new closure was created.
            val retryPeer: (PeerDescriptor) -> Unit = remember(container) { { retry(container, it) } }
            LinkBanner(fleet, retry = retryPeer, openDevices = openDevices)

            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The colours go down as State, so a fade recomposes only the parts that read them.
                RemoteScreenBody(
                    fleet = fleet,
                    container = container,
                    showsLineControls = showsLineControls, line = line, isAlternate = alternate,
                    actions = actions, recessed = recessedState, stopDriving = stopDriving,
                    base = baseState,
                    showsSides = alternate && sideSelectable,
                    competitionMode = competition,
                    editing = editing,
                )
            }
        }
    }

    // Line sheet for the peer being edited.
    editing.value?.let { peer ->
        val dismiss = remember { { editedPeer = null } }
        // The sheet is outside the Box, so it is composed only while a peer is set; dismissing
        // clears editedPeer and removes it.
        DeviceLineSheet(container, fleet, line, peer, sideSelectable, dismiss)
    }
}

/**
 * Banner that reports a failing or lost remote connection and lets the user retry
 * or open the devices screen. Shows nothing while every link is healthy.
 */
@Composable
private fun LinkBanner(
    fleet: FleetUi,
    retry: (PeerDescriptor) -> Unit,
    openDevices: () -> Unit,
) {
    val strings = LocalStrings.current
    // A member with a failure wins over one whose link is merely lost. The
    // failure's code is appended to the localized sentence.
    val failing = fleet.members.firstOrNull { it.failure != null }
        ?: fleet.members.firstOrNull { it.link == RemoteSession.Link.lost }
        ?: return
    // When the chosen member has no failure it was picked for a lost link, so the generic
    // connection-lost text stands in for a failure sentence.
    val sentence = failing.failure?.let { it.sentence(strings) }
        ?: strings.get("APP.connection_lost")
    val message = buildString {
        when {
            // The peer's name is prefixed only when more than one member is shown, since with a
            // single member the sentence alone already identifies it.
            fleet.members.size > 1 -> append(failing.peer.name).append(" \u2014 ")
        }
        append(sentence)
        // The " · code" suffix appears only for a failure; a lost link shows the plain sentence.
        failing.failure?.let { append(" \u00b7 ").append(it.code) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable {
                // A refused pairing won't fix itself, so send the user to the
                // devices screen; anything else is retried.
                val refused = failing.failure?.isRefusedCode() == true
                // The retry receives the failing member's peer, so a retry reconnects that one
                // link rather than the whole fleet.
                if (refused) openDevices() else retry(failing.peer)
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The warning icon has no content description because the message text beside it already
        // carries the meaning for accessibility.
        Icon(
            imageVector = AppIcons.warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFFD60A),
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // This icon is the only element that names the tap action, so it carries the reconnect
        // label.
        Icon(
            imageVector = AppIcons.restart,
            contentDescription = strings.get("APP.reconnect"),
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }
}

// Picks what the centre of the remote screen shows for the fleet's current phase.
@Composable
private fun Centre(
    container: AppContainerApi,
    fleet: FleetUi,
    box: CountdownLayout.Size,
) {
    val strings = LocalStrings.current
    val snapshot = fleet.snapshot
    when {
        // Until a snapshot arrives, only a spinner is shown; the later branches read the snapshot.
        snapshot == null -> CircularProgressIndicator(
            modifier = Modifier.size(44.dp),
            color = Color.White,
        )
        fleet.phase == TimerPhase.waiting -> Message(strings[snapshot.presetTitle], box)
        // This branch must stay above the plain end branch, or a pending restart would never show
        // its countdown.
        fleet.phase == TimerPhase.end && fleet.isRestartPending -> {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The message takes 70% of the box height to leave room for the countdown below
                // it.
                Message(
                    strings[L.general.end_salve],
                    box = CountdownLayout.Size(box.width, box.height * 0.7),
                )
                RestartCountdown(
                    clock = container.clock,
                    restartOn = listOf(fleet.snapshot, fleet.leadOffset),
                    tickAnchor = remember(container) { { container.fleet.tickAnchor } },
                    seconds = remember(container) { { container.fleet.restartSeconds ?: 0 } },
                    size = CountdownLayout.messageSize(box.width, box.height) * 0.3,
                )
            }
        }
        fleet.phase == TimerPhase.end -> Message(strings[L.general.end_salve], box)
        else -> Countdown(container, fleet, box)
    }
}

/// Shows the seconds left until the next sequence starts, re-read on every tick.
@Composable
fun RestartCountdown(
    clock: ClockPort,
    restartOn: List<Any?>,
    tickAnchor: () -> WallTime,
    seconds: () -> Int,
    size: Double,
) {
    val strings = LocalStrings.current
    // The tick always runs here because this countdown is only composed while a restart is
    // pending.
    val tick = rememberTick(clock, isRunning = true, restartOn = restartOn, tickAnchor = tickAnchor)
    // The value is re-read only when the tick or the restart keys change, so the text updates once
    // per tick and not on every recomposition.
    val shown = remember(tick, restartOn) { seconds() }
    Text(
        text = strings.format(L.app.restart_countdown, shown),
        color = Color.White.copy(alpha = 0.92f),
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(
            fontSize = dpAsSp(max(size, 17.0).dp),
            fontWeight = FontWeight.SemiBold,
            fontFamily = Rounded,
            fontFeatureSettings = "tnum",
        ),
    )
}

/**
 * Message text centred in [box]. Bold rounded font, white at [alpha],
 * tight leading, truncated with an ellipsis after [maxLines] lines.
 */
@Composable
fun Message(text: String, box: CountdownLayout.Size, maxLines: Int = 3, alpha: Float = 1.0f) {
    val size = CountdownLayout.messageSize(box.width, box.height)
    Text(
        text = text,
        color = Color.White.copy(alpha = alpha),
        style = TextStyle(
            fontSize = dpAsSp(size.dp),
            fontWeight = FontWeight.Bold,
            fontFamily = Rounded,
            lineHeight = dpAsSp((size * 1.1).dp),
        ),
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

// ---- Countdown -------------------------------------------------------------

@Composable
private fun Countdown(container: AppContainerApi, fleet: FleetUi, box: CountdownLayout.Size) {
    // The lambdas read the fleet's current fields on each call, so every tick sees the latest
    // anchor and seconds and not values captured at composition.
    TickingNumber(
        clock = container.clock,
        isRunning = fleet.isRunning,
        restartOn = listOf(fleet.snapshot, fleet.leadOffset),
        tickAnchor = { container.fleet.tickAnchor },
        seconds = { container.fleet.displayedSeconds },
        box = box,
    )
}

/**
 * Shows [seconds] as a big number. While [isRunning], the value is re-read
 * on every whole-second boundary counted from [tickAnchor]; it is also
 * re-read whenever [isRunning] or [restartOn] changes.
 */
@Composable
fun TickingNumber(
    clock: ClockPort,
    isRunning: Boolean,
    restartOn: List<Any?>,
    tickAnchor: () -> WallTime,
    seconds: () -> Int,
    box: CountdownLayout.Size,
) {
    val tick = rememberTick(clock = clock, isRunning = isRunning, restartOn = restartOn, tickAnchor = tickAnchor)
    // `tick` keys the remembered value, so `seconds()` is re-read on every
    // tick rather than derived from `tick` itself.
    val value = remember(tick, isRunning, restartOn) { seconds() }
    BigNumber(value, box)
}

/**
 * Counter that increments on each whole-second boundary after [tickAnchor],
 * measured against [clock]'s wall time, while [isRunning]. The loop restarts
 * whenever [isRunning] or [restartOn] changes. A boundary less than a
 * millisecond away is skipped in favour of the next one, and each wait gets
 * a 2 ms margin so the tick lands just past the boundary.
 */
@Composable
private fun rememberTick(
    clock: ClockPort,
    isRunning: Boolean,
    restartOn: List<Any?>,
    tickAnchor: () -> WallTime,
): Int {
    val tick = remember { mutableIntStateOf(0) }
    // The effect is keyed on the list, so a list that compares unequal, for example a new snapshot
    // or lead offset, cancels the running loop and starts it again with a freshly computed wait.
    LaunchedEffect(isRunning, restartOn) {
        // While stopped, no loop runs and tick keeps its last value.
        if (!isRunning) return@LaunchedEffect
        while (true) {
            val anchor = tickAnchor()
            val now = clock.wallNow()
            val raw = now.timeIntervalSince(anchor)
            // raw is seconds since the anchor; untilBoundary is the distance to the next whole
            // second. Example: raw = 12.3 gives 0.7 s. Because the anchor is re-read every pass, a
            // moved anchor shifts the next boundary straight away.
            val untilBoundary = ceil(raw) - raw
            // When raw sits on a whole second or less than 1 ms before one (raw = 12.9995 gives
            // 0.0005), wait for the following boundary instead, so a boundary that has just been
            // reached is not counted twice.
            val secondsUntilNextTick = if (untilBoundary < 0.001) (untilBoundary + 1.0) else untilBoundary
            // The 2 ms margin puts the wake-up just past the boundary, so the value read then
            // already belongs to the new second. Example: 0.7 s gives delay(702).
            delay((secondsUntilNextTick * 1000.0).toLong() + 2)
            tick.intValue++
        }
    }
    return tick.intValue
}

/**
 * Room around each glyph so its shadow is not clipped: the bounds are widened
 * by [bleed] and the content is padded back in by the same amount.
 */
private val ShadowBleed = PaddingValues(start = 24.dp, top = 48.dp, end = 16.dp, bottom = 40.dp)

/**
 * Draws the countdown value as large white digits, each sliding up into place when it changes.
 */
@Composable
fun BigNumber(
    value: Int,
    box: CountdownLayout.Size,
) {
    // Font size for the digit count of this value, fitted to the box.
    val size = CountdownLayout.fontSizeFor(value, box.width * 0.66 / RoundedDigitAspect, box.height)
    // Also serves as the single accessibility label, since the per-digit nodes are hidden from
    // semantics below.
    val text = "$value"
    val density = LocalDensity.current
    // Tabular figures keep every digit the same width so the row does not jitter as values change.
    val style = TextStyle(
        color = Color.White,
        fontFamily = Rounded,
        fontSize = dpAsSp(size.dp),
        lineHeight = dpAsSp(size.dp),
        fontWeight = FontWeight.ExtraBold,
        fontFeatureSettings = "tnum",
        shadow = with(density) {
            // Shadow falls 8dp downward with a 24dp blur; the larger top and bottom bleed values
            // leave room for that spread.
            Shadow(Color.Black.copy(alpha = 0.18f), Offset(0f, 8.dp.toPx()), 24.dp.toPx())
        },
    )
    Box(
        Modifier
            .clearAndSetSemantics { setBigNumberDescription(text, this) }
            // Offscreen: the shadow paints inside the bleed band, which the
            // layer must keep so it is not clipped.
            .bleed(ShadowBleed)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .padding(ShadowBleed),
        contentAlignment = Alignment.TopStart,
    ) {
        // Row, not Text: one node per character so each digit animates on its own.
        Row(verticalAlignment = Alignment.Top) {
            // Digit count is part of the key, so when the value gains or loses a digit the whole
            // row is rebuilt rather than animated; positions would otherwise shift and each slot
            // would slide between unrelated digits.
            key(text.length) {
                // Each slot is positional, so a digit animates only when the character at its
                // index changes; unchanged digits stay still.
                text.forEach { digit ->
                    AnimatedContent(
                        targetState = digit,
                        modifier = Modifier.bleed(ShadowBleed),
                        transitionSpec = { bigNumberTransform() },
                        label = "digit",
                    ) { shown ->
                        BigNumberGlyph(style, shown)
                    }
                }
            }
        }
    }
}

/**
 * Layout is delegated to placeBleed with the given padding, letting content draw past the
 * parent's insets.
 */
private fun Modifier.bleed(bleed: PaddingValues): Modifier =
    layout { measurable, constraints ->
        placeBleed(bleed, measurable, constraints)
    }

/** The phase line, crossfaded so a change animates rather than snapping. */
@Composable
private fun PhaseText(fleet: FleetUi, isWide: Boolean) {
    val strings = LocalStrings.current
    // With no snapshot yet, nothing is drawn rather than showing a placeholder label.
    val snapshot = fleet.snapshot ?: return
    // The string lookup is remembered per strings instance so the label function gets a stable
    // reference and only changes when the locale table does.
    val raw =
        PhaseNaming.label(
            snapshot.phase,
            snapshot.repetitionLabel,
            PresetCatalog.isHoldDrill(snapshot.presetID),
            remember(strings) { strings::get }
        )
    PhaseLabel(label = raw, isWide = isWide)
}

/** Crossfades between phase labels; an empty [label] draws nothing. */
@Composable
fun PhaseLabel(label: String, isWide: Boolean, portraitSize: TextUnit = 30.sp) {
    // Returning before Crossfade means an empty label has no animation slot, so going from empty
    // to text appears without a fade-in.
    if (label.isEmpty()) return
    Crossfade(
        targetState = label,
        animationSpec = tween(300),
        label = "phase.label"
    ) { shown ->
        PhaseLabelText(shown, isWide, portraitSize)
    }
}

/** Converts [value] to sp at the current density. */
@Composable
fun dpAsSp(value: Dp): TextUnit = with(LocalDensity.current) { value.toSp() }

private fun performRemote(
    stopDriving: () -> Unit,
    container: AppContainerApi,
    action: TimerAction
) {
    // Close is handled locally by stopping remote driving instead of being forwarded to the fleet,
    // so other members keep running.
    if (action == TimerAction.close) stopDriving()
    else container.fleet.perform(action)
}

private fun retry(container: AppContainerApi, peer: PeerDescriptor) {
    container.retry(peer)
}

/** Alternate lines pick a starter among all fleet members; otherwise a group is chosen. */
private fun pickLine(isAlternate: Boolean, container: AppContainerApi, fleet: FleetUi, option: LineLabel) {
    // The starter list is rebuilt from the current fleet members on each pick, so the remembered
    // lambda is keyed on fleet to avoid using a stale member list.
    if (isAlternate) container.line.chooseStarter(option, fleet.members.map { it.peer.id })
    else container.line.chooseGroup(option)
}

/** Line selector, shown only when line controls apply. */
@Composable
private fun lineControls(
    showsLineControls: Boolean,
    line: LineUi,
    isAlternate: Boolean,
    container: AppContainerApi,
    fleet: FleetUi,
    recessed: State<Color>
) {
    // When line controls do not apply, no selector is composed at all and its remembered lambda is
    // dropped.
    if (showsLineControls) {
        LineSelector(
            line,
            isAlternate,
            recessed.value,
            remember(isAlternate, container, fleet) {
                { option: LineLabel -> pickLine(isAlternate, container, fleet, option) }
            }
        )
    }
}

@Composable
private fun remoteScreenPhaseBar(
    actions: List<TimerAction>,
    fleet: FleetUi,
    stopDriving: () -> Unit,
    container: AppContainerApi,
    base: State<Color>,
    recessed: State<Color>,
) {
    // The bar action is remembered on stopDriving and container, so it is rebuilt only when one of
    // them changes and PhaseActionBar keeps the same callback across other recompositions.
    PhaseActionBar(
        actions,
        base.value,
        recessed.value,
        fleet.pendingAction,
        remember(stopDriving, container) { { a: TimerAction -> performRemote(stopDriving, container, a) } },
    )
}

@Composable
private fun remoteScreenDeviceStrip(
    fleet: FleetUi,
    line: LineUi,
    showsSides: Boolean,
    competitionMode: Boolean,
    container: AppContainerApi,
    recessed: State<Color>,
    editing: MutableState<PeerDescriptor?>,
) {
    // The colours are read from State here, so a colour change recomposes this strip alone.
    // Choosing a peer to edit stores it in the editing state that the caller holds.
    DeviceStrip(
        fleet = fleet,
        line = line,
        panelColor = recessed.value,
        showsSides = showsSides,
        onEdit = { editing.value = it },
        competitionMode = competitionMode,
        onToggleCompetition = {
            // Flips the mode stored in the settings, not the value this composable was given
            container.applySettings { it.copy(competitionMode = !it.competitionMode) }
        },
    )
}

// Lays out the remote screen body: a wide layout with the countdown beside the controls, and a
// narrow layout stacked in a column. It places the phase text, selector, action bar and strip,
// and centres the countdown.
@Composable
private fun BoxWithConstraintsScope.RemoteScreenBody(
    fleet: FleetUi,
    showsLineControls: Boolean,
    line: LineUi,
    isAlternate: Boolean,
    container: AppContainerApi,
    recessed: State<Color>,
    actions: List<TimerAction>,
    stopDriving: () -> Unit,
    base: State<Color>,
    showsSides: Boolean,
    competitionMode: Boolean,
    editing: MutableState<PeerDescriptor?>,
) {
    // Wide means landscape and under 480dp tall, so a tall landscape tablet still gets the
    // portrait stack. Both tests must hold.
    val isWide = maxHeight < 480.dp && maxWidth > maxHeight
    val hPad = if (isWide) 14.0 else 16.0
    val selectorReserve = if (isWide) 168.0 else 0.0
    // maxWidth and maxHeight are read as raw dp values, so CountdownLayout works in plain numbers
    // rather than Dp.
    val cw = maxWidth.value
    val ch = maxHeight.value

    // Size the countdown in the space left beside the control column.
    val availW = cw - selectorReserve
    // In landscape the 168dp control column is taken off before sizing, e.g. 800x400 gives a
    // 632x400 area. In portrait the reserve is 0, so the countdown is sized against the full
    // width.
    val box = CountdownLayout.digitsBox(CountdownLayout.Size(availW, ch.toDouble()), isWide, hPad)

    // The controls defined once here and placed into whichever container matches the
    // shape below: the column beside the countdown in landscape, the bottom rows
    // of the portrait stack.
    val phaseText: @Composable () -> Unit = { PhaseText(fleet, isWide = isWide) }
    // These lambdas capture the arguments once, so both layouts render the same content from the
    // same state and only the placement differs.
    val selector: @Composable () -> Unit = {
        lineControls(
            showsLineControls = showsLineControls,
            line = line,
            isAlternate = isAlternate,
            container = container,
            fleet = fleet,
            recessed = recessed,
        )
    }
    val bar: @Composable () -> Unit = {
        remoteScreenPhaseBar(
            actions = actions,
            fleet = fleet,
            stopDriving = stopDriving,
            container = container,
            base = base,
            recessed = recessed,
        )
    }
    val strip: @Composable () -> Unit = {
        remoteScreenDeviceStrip(
            fleet = fleet,
            line = line,
            showsSides = showsSides,
            competitionMode = competitionMode,
            container = container,
            recessed = recessed,
            editing = editing,
        )
    }

    if (isWide) {
        // Landscape: the countdown takes the remaining width beside a fixed-width
        // column holding the phase text, line selector, action bar and side strip.
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = hPad.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
                Centre(container, fleet, box)
            }
            Spacer(Modifier.width(8.dp))
            // This width must stay equal to selectorReserve, the amount already subtracted from
            // the countdown's sizing area.
            Column(
                Modifier.width(selectorReserve.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                phaseText()
                selector()
                bar()
                strip()
            }
        }
    } else {
        // Portrait: a vertical stack. The countdown and phase text sit in the upper
        // part; below them come the line selector (when shown), the action bar and
        // the side strip, each centred horizontally.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = hPad.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one after the phase text split the leftover height evenly. That
            // keeps the countdown and phase text centred in the space above the controls.
            Spacer(Modifier.weight(1f))
            // The row height is fixed to the height digitsBox computed, so Centre gets exactly the
            // box it was sized for.
            Box(
                Modifier.fillMaxWidth().height(box.height.dp),
                contentAlignment = Alignment.Center,
            ) { Centre(container, fleet, box) }
            Box(Modifier.padding(top = 8.dp, bottom = 24.dp), contentAlignment = Alignment.TopStart) { phaseText() }
            Spacer(Modifier.weight(1f))
            // When line controls are hidden, the wrapper and its 18dp bottom padding are skipped
            // as well, so no empty gap is left above the bar.
            if (showsLineControls) {
                Box(Modifier.padding(bottom = 18.dp), contentAlignment = Alignment.TopStart) { selector() }
            }
            bar()
            Box(Modifier.padding(top = 18.dp, bottom = 24.dp), contentAlignment = Alignment.TopStart) { strip() }
        }
    }
}

/** The new digit slides in from above while the old one slides down and fades out. */
private fun AnimatedContentTransitionScope<Char>.bigNumberTransform(): ContentTransform {
    // Both slides share one tween; the incoming digit starts two fifths of its height above and
    // the outgoing one ends two fifths below, so a 100px glyph moves 40px.
    val slide = tween<IntOffset>(durationMillis = 180, easing = FastOutSlowInEasing)
    return (
        slideInVertically(slide) { -it * 2 / 5 } + fadeIn(animationSpec = tween(180))
    ) togetherWith
        (
            slideOutVertically(slide) { it * 2 / 5 } +
                fadeOut(animationSpec = tween(120))
        ) using
        // No clipping, so the shadow bleed and the sliding digits stay visible outside the
        // animated bounds.
        SizeTransform(clip = false)
}

@Composable
private fun AnimatedContentScope.BigNumberGlyph(
    style: TextStyle,
    shown: Char,
) {
    // The glyph is padded by ShadowBleed, the room its shadow draws into.
    Text(
        modifier = Modifier.padding(ShadowBleed),
        text = shown.toString(),
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}

/** Replaces the big number's semantics with its spoken text. */
private fun setBigNumberDescription(
    text: String,
    receiver: SemanticsPropertyReceiver,
) {
    receiver.contentDescription = text
}

/**
 * Measured as if the content were [bleed] larger on every side, yet reported at the unbled size and
 * placed shifted back by the start/top bleed, so the extra ink hangs off-layout — it draws (layouts
 * aren't clipped) but takes no space.
 */
private fun MeasureScope.placeBleed(
    bleed: PaddingValues,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Bleed is read as left/right under Ltr on purpose, because placement with place() and the
    // offset here are both in absolute left/right terms.
    val left = bleed.calculateLeftPadding(LayoutDirection.Ltr).roundToPx()
    val right = bleed.calculateRightPadding(LayoutDirection.Ltr).roundToPx()
    val top = bleed.calculateTopPadding().roundToPx()
    val bottom = bleed.calculateBottomPadding().roundToPx()
    // Loosen the incoming constraints by the total bleed so the child can measure up to its full
    // padded size; e.g. 4px per side on a 100px max width lets the child take 108px.
    val placeable = measurable.measure(constraints.offset(left + right, top + bottom))
    return layout(
        width = (placeable.width - left - right)
            .coerceAtLeast(0)
            .let(constraints::constrainWidth),
        height = (placeable.height - top - bottom)
            .coerceAtLeast(0)
            .let(constraints::constrainHeight),
    ) {
        // Negative offsets pull the bleed back out past the reported box, so the glyph itself
        // lines up with the layout edges while the shadow room sits outside them.
        placeable.place(-left, -top)
    }
}

@Composable
private fun PhaseLabelText(
    label: String,
    isWide: Boolean,
    baseTextSize: TextUnit,
) {
    val labelColor = Color.White.copy(alpha = 0.92f)
    val labelStyle = roundedStyle(
        weight = FontWeight.SemiBold,
        size = if (isWide) 18.sp else baseTextSize
    )
    Text(
        overflow = TextOverflow.Ellipsis,
        text = label,
        textAlign = TextAlign.Center,
        color = labelColor,
        maxLines = if (isWide) 1 else 2,
        style = labelStyle
    )
}

// Keep-screen-on helper and the top control bar, which shows a disconnect
// button and a group of device and settings buttons.
@Composable
private fun KeepScreenOn() {
    // Always passes true, so the screen stays awake for as long as this composable is in the
    // composition.
    LocalPlatform.current.KeepScreenOn(enabled = true)
}

@Composable
private fun TopControls(
    base: Color,
    recessed: Color,
    openDevices: () -> Unit,
    openSettings: () -> Unit,
    stopDriving: () -> Unit
) {
    // Read once so every label follows the current locale on recomposition.
    val strings = LocalStrings.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        GlassIconButton(AppIcons.close, strings.get(L.app.disconnect), base, recessed, stopDriving)
        // The weighted spacer takes all leftover width, pushing the disconnect button to the start
        // and the icon group to the end of the row.
        Spacer(Modifier.weight(1f))
        // Each Triple pairs an icon, its localized label and the click handler, in display order.
        GlassIconGroup(
            listOf(
                Triple(AppIcons.devices, strings.get(L.app.devices), openDevices),
                Triple(AppIcons.settings, strings.get(L.general.parameters), openSettings)
            ),
            base,
            recessed
        )
    }
}

/** A round translucent button over the phase colours, labelled for accessibility. */
@Composable
internal fun GlassIconButton(icon: ImageVector, label: String, base: Color, recessed: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(recessed.copy(alpha = 0.55f))
            .border(1.dp, base.copy(alpha = 0.6f), CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(22.dp), tint = Color.White) }
}

/** Icon buttons joined in one translucent pill, in the order given. */
@Composable
internal fun GlassIconGroup(items: List<Triple<ImageVector, String, () -> Unit>>, base: Color, recessed: Color) {
    Row(
        Modifier.height(44.dp).clip(CircleShape).background(recessed.copy(alpha = 0.55f))
            .border(1.dp, base.copy(alpha = 0.6f), CircleShape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEach { (icon, label, onClick) ->
            Box(
                Modifier.fillMaxHeight().width(52.dp).clickable(role = Role.Button, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, label, Modifier.size(22.dp), tint = Color.White) }
        }
    }
}

/** One pill per action, the first one solid; the pending action shows a spinner until it lands. */
@Composable
internal fun PhaseActionBar(
    actions: List<TimerAction>,
    base: Color,
    recessed: Color,
    pending: TimerAction?,
    onAction: (TimerAction) -> Unit,
) {
    val strings = LocalStrings.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        actions.forEachIndexed { index, action ->
            val ink = if (index == 0) base else Color.White
            Box(
                Modifier.weight(1f, fill = false).heightIn(min = 52.dp).clip(CircleShape)
                    .background(if (index == 0) Color.White else recessed.copy(alpha = 0.7f))
                    .clickable(enabled = action != pending, role = Role.Button) { onAction(action) }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (action == pending) CircularProgressIndicator(Modifier.size(22.dp), color = ink, strokeWidth = 2.5.dp)
                else Text(action.title(strings), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

/** AB/CD choice: the starting side in alternate shooting, else the group shooting now. */
@Composable
private fun LineSelector(line: LineUi, isAlternate: Boolean, color: Color, onPick: (LineLabel) -> Unit) {
    val strings = LocalStrings.current
    val chosen = if (isAlternate) line.starter else line.currentGroup
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            strings.get(if (isAlternate) "APP.starting_side" else "APP.line_group"),
            color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        Row(Modifier.clip(CircleShape).background(color.copy(alpha = 0.6f)).padding(3.dp)) {
            LineLabel.entries.forEach { option -> LineChoice(option, option == chosen, color) { onPick(option) } }
        }
    }
}

/** One AB/CD segment; the chosen one is filled. */
@Composable
private fun LineChoice(option: LineLabel, chosen: Boolean, color: Color, onClick: () -> Unit) {
    Text(
        option.name,
        Modifier.clip(CircleShape).background(if (chosen) Color.White else Color.Transparent)
            .clickable(role = Role.Button, onClick = onClick).semantics { selected = chosen }
            .padding(horizontal = 22.dp, vertical = 8.dp),
        color = if (chosen) color else Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * The driven timers as chips (a tap opens the timer's line sheet), with their sides when known,
 * the out-of-sync note and the competition switch.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DeviceStrip(
    fleet: FleetUi,
    line: LineUi,
    panelColor: Color,
    showsSides: Boolean,
    onEdit: (PeerDescriptor) -> Unit,
    competitionMode: Boolean,
    onToggleCompetition: () -> Unit,
) {
    val strings = LocalStrings.current
    val chip = Modifier.clip(CircleShape).background(panelColor.copy(alpha = 0.6f))
    val inset = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        fleet.members.forEach { member ->
            val healthy = member.failure == null && member.link != RemoteSession.Link.lost
            Row(chip.clickable(role = Role.Button) { onEdit(member.peer) }.then(inset), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (healthy) Connected else Failure))
                Text(member.peer.name, Modifier.padding(start = 8.dp), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (showsSides) Text(
                    line.roles[member.peer.id]?.name ?: strings.get("APP.line_none"),
                    Modifier.padding(start = 8.dp), color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        if (fleet.isOutOfSync) Text(strings.get("APP.out_of_sync"), chip.then(inset), color = Pending, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            strings.get(if (competitionMode) L.app.leave_competition else L.app.competition_mode),
            chip.clickable(role = Role.Button, onClick = onToggleCompetition).then(inset),
            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** One driven timer's line; on a two-timer alternate line its side can be chosen here. */
@Composable
private fun DeviceLineSheet(
    container: AppContainerApi,
    fleet: FleetUi,
    line: LineUi,
    peer: PeerDescriptor,
    sideSelectable: Boolean,
    dismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    val current = line.roles[peer.id]
    LocalPlatform.current.BackHandler(true, dismiss)
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(strings[L.action.close]) } },
        title = { Text(peer.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(strings.get("APP.device_side"), color = SecondaryText)
                if (!sideSelectable) Text(current?.name ?: strings.get("APP.line_none"), fontWeight = FontWeight.Bold)
                else Row(Modifier.clip(CircleShape).background(CardBackground).padding(3.dp)) {
                    LineLabel.entries.forEach { option ->
                        LineChoice(option, option == current, Accent) { chooseSide(container, fleet, line, peer, option); dismiss() }
                    }
                }
            }
        },
    )
}

/** Gives [peer] [side] and the other timer the other side, keeping the starting side once one is set. */
private fun chooseSide(container: AppContainerApi, fleet: FleetUi, line: LineUi, peer: PeerDescriptor, side: LineLabel) {
    val starter = line.starter ?: side
    val others = fleet.members.map { it.peer.id }.filter { it != peer.id }
    container.line.chooseStarter(starter, if (side == starter) listOf(peer.id) + others else others + peer.id)
}
