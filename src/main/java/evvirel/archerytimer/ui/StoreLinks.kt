/*
 * Builds a full-screen prompt that asks the user to rate this app in the platform store, and a
 * promo row for another app; each store action records a stats event before calling
 * platform.openStore. RateAppDialog takes the store name, the animations-off flag and the store
 * action from LocalPlatform and the container, and passes plain values and callbacks to
 * RateAppPrompt. The prompt fades in through one Animatable, pops its star through another and
 * runs an endless glow and spin, handing these to GoldStar as lambdas that are read inside layer
 * and draw blocks. Every way out goes through close(), which fades the prompt out once and then
 * calls dismiss.
 */
package evvirel.archerytimer.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.stats.StatEvent
import evvirel.archerytimer.ui.localization.LocalStrings
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.evvirel_icon
import evvirel.archerytimer.ui.resources.ui_rate_app_note
import evvirel.archerytimer.ui.resources.ui_rate_now
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/** Gold palette for the rate star and its button. */
private val GoldTop = Color(0xFFFFE27A)
private val GoldBottom = Color(0xFFFF9F0A)
/**
 * Gold fills the top of the rate button, the rays and the glow; GoldInk is the dark label colour
 * on that button.
 */
private val Gold = Color(0xFFFFC83D)
private val GoldInk = Color(0xFF3A2500)

/**
 * The "rate this app" prompt for the platform's store; the rate action records
 * StatEvent.storeTap and opens this app's store page.
 */
@Composable
fun RateAppDialog(container: AppContainerApi, dismiss: () -> Unit) {
    val platform = LocalPlatform.current
    // still comes from the platform's animations-off setting and turns off the pop, glow and spin
    // below; the stats event is recorded before the store page is opened.
    RateAppPrompt(
        storeName = platform.storeName,
        still = platform.animationsOff(),
        rate = { container.stats.record(StatEvent.storeTap); platform.openStore(StoreTarget.thisApp) },
        dismiss = dismiss,
    )
}

/** Full-screen rate prompt; a tap outside the card, Back or Esc closes it. */
@Composable
fun RateAppPrompt(storeName: String, still: Boolean, rate: () -> Unit, dismiss: () -> Unit) {
    val strings = LocalStrings.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Runs from 0 to 1 as the prompt appears and back to 0 as it closes; it scales both the
    // backdrop's darkness and the card's alpha.
    val shown = remember { Animatable(0f) }
    // With animations off, pop starts at its final scale of 1 and never animates; otherwise it
    // starts at 0.4 and the launched effect grows it.
    val pop = remember { Animatable(if (still) 1f else 0.4f) }
    // Guards close() against running twice, for example when Enter and a tap arrive together,
    // which would otherwise start two fade-outs and call dismiss twice.
    var closing by remember { mutableStateOf(false) }
    val keyFocus = remember { FocusRequester() }

    fun close() {
        if (closing) return
        closing = true
        // dismiss waits until the 180 ms fade-out has finished, so the prompt disappears smoothly
        // instead of being cut off.
        scope.launch { shown.animateTo(0f, tween(180)); dismiss() }
    }

    LaunchedEffect(Unit) {
        // Take key focus on open so Enter/Esc reach onKeyEvent.
        runCatching { keyFocus.requestFocus() }
        // Launched as a child coroutine so the 250 ms fade runs alongside the pop; called
        // directly, it would delay the pop until the fade had finished.
        launch { animateShown(shown) }
        // Keyframes go from 0.4 at 0 ms up to 1.15 at 420 ms, then settle to the 1.0 target at 600
        // ms, which gives the star a small overshoot.
        if (!still) pop.animateTo(1f, animationSpec = keyframes {
            durationMillis = 600
            1.15f at 420 using LinearOutSlowInEasing
        })
    }
    // Platform Back closes the prompt.
    platform.BackHandler(enabled = true) { close() }

    val transition = rememberInfiniteTransition(label = "rate")
    // Swings from 0 to 1 and back over 1200 ms per leg, starting after a 1000 ms delay.
    val glow by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = EaseInOut), RepeatMode.Reverse, StartOffset(1000)),
        label = "glow",
    )
    // One full turn every 30 seconds at constant speed.
    val spin by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(30_000, easing = LinearEasing)),
        label = "turn",
    )

    // The backdrop reaches 0.6 black when fully shown; halfway through the fade, shown 0.5 makes
    // it 0.3.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f * shown.value))
            .focusRequester(keyFocus).focusable()
            // Keyboard: Enter rates, Esc dismisses.
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) false else when (ev.key) {
                    // Enter rates first and then closes, just as the rate button does.
                    Key.Enter, Key.NumPadEnter -> { rate(); close(); true }
                    Key.Escape -> { close(); true }
                    else -> false
                }
            }
            .pointerInput(Unit) { detectTapGestures { close() } },
    ) {
        // The content scrolls when the window is too short for it, and centres vertically when it fits.
        BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // Vertical padding shrinks from 28 dp to 16 dp when the usable height is below 480 dp,
        // leaving more room for the card on short windows.
        Column(
            Modifier.verticalScroll(rememberScrollState()).fillMaxWidth().heightIn(min = maxHeight)
                .padding(horizontal = 28.dp, vertical = if (maxHeight < 480.dp) 16.dp else 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card is at most 360 dp wide and fades with shown, while the backdrop behind it
            // fades separately.
            Column(
                Modifier.widthIn(max = 360.dp)
                    .graphicsLayer { alpha = shown.value }
                    .pointerInput(Unit) { ignoreTaps() }, // swallow taps so they don't close
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The star is 22% of the usable height, clamped to 72–130 dp; a 400 dp height
                // gives 88 dp, and 800 dp would give 176 dp, which is clamped to 130 dp.
                GoldStar(
                    size = (this@BoxWithConstraints.maxHeight * 0.22f).coerceIn(72.dp, 130.dp),
                    pop = { pop.value },
                    glow = { if (still) 0f else glow },
                    spin = { if (still) 0f else spin },
                )
                Spacer(Modifier.height(6.dp + 14.dp)) // small gap + star bounce headroom
                Text(
                    strings.get("APP.rate_title"), color = Color.White,
                    fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Rounded,
                    textAlign = TextAlign.Center, lineHeight = 33.sp,
                    style = LocalTextStyle.current.copy(lineBreak = LineBreak.Heading), // multi-line runs balance evenly
                )
                Spacer(Modifier.height(10.dp))
                // The note and the button label both take the store name as a format argument, so
                // the text names the platform's own store.
                Text(
                    strings.string(Res.string.ui_rate_app_note, storeName),
                    color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = Rounded, textAlign = TextAlign.Center, lineHeight = 22.sp,
                )
                Spacer(Modifier.height(24.dp))
                // Rating and closing happen in the same handler, so the prompt fades out while the
                // store page opens.
                Box(
                    Modifier.fillMaxWidth()
                        .shadow(14.dp, CircleShape, spotColor = GoldBottom, ambientColor = GoldBottom)
                        .clip(CircleShape)
                        .background(Brush.verticalGradient(listOf(Gold, GoldBottom)))
                        .pressDim({ rate(); close() })
                        .semantics { role = Role.Button }
                        .heightIn(min = 50.dp).padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        strings.string(Res.string.ui_rate_now, storeName), color = GoldInk,
                        fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Rounded,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // "Later" only closes and records nothing.
                Box(
                    Modifier.fillMaxWidth().pressDim({ close() })
                        .semantics { role = Role.Button }
                        .heightIn(min = 44.dp).padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        strings.get("APP.later"), color = Color.White.copy(alpha = 0.7f),
                        fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = Rounded,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        }
    }
}

/** Gold star on a spinning ray burst and a pulsing glow. */
@Composable
private fun GoldStar(size: Dp, pop: () -> Float, glow: () -> Float, spin: () -> Float) {
    // The two canvases ask for twice the star's size with requiredSize, so they spill past this
    // box without making the layout larger.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // Spinning ray burst, twice the star's size: 18 narrow arcs filled with a radial fade.
        Canvas(Modifier.requiredSize(size * 2).graphicsLayer { rotationZ = spin() }) {
            // The gradient radius is radius×√2, so its stops at 0.3 and 0.7 fall at about 0.42 and
            // 0.99 of the canvas half-width, and the rays fade out just before the edge.
            val radius = this.size.minDimension / 2f
            val ray = Brush.radialGradient(
                0.3f to Gold.copy(alpha = 0.14f),
                0.7f to Color.Transparent,
                center = center,
                radius = radius * kotlin.math.sqrt(2f),
            )
            // 18 arcs spaced 20° apart fill the whole circle; each is 8° wide with a 12° gap, and
            // the −90° offset puts the first arc at the top.
            repeat(18) { i ->
                drawArc(brush = ray, startAngle = i * 20f - 90f, sweepAngle = 8f, useCenter = true)
            }
        }
        // Glow disc: a radial fade whose radius and strength follow glow(), scaled with the star's pop.
        Canvas(Modifier.requiredSize(size * 2).graphicsLayer {
            // Scaling with pop keeps the glow in step with the star's overshoot.
            scaleX = pop(); scaleY = pop()
        }) {
            // For a 100 dp star the radius is 36 dp + 10 dp = 46 dp at glow 0 and 62 dp at glow 1,
            // which stays inside the 200 dp canvas; the centre alpha ranges from 0.5×0.8 = 0.4 up
            // to 0.9×0.8 = 0.72.
            val radius = size.toPx() * 0.36f + (10f + 16f * glow()).dp.toPx()
            val alpha = 0.5f + 0.4f * glow()
            drawCircle(
                brush = Brush.radialGradient(
                    0f to Gold.copy(alpha = alpha * 0.8f),
                    1f to Color.Transparent,
                    center = center,
                    radius = radius,
                ),
                radius = radius,
            )
        }
        // The star glyph, pop-scaled, with the vertical gold gradient masked onto it (SrcIn in an
        // offscreen layer) so the gradient takes the star's shape.
        Icon(
            AppIcons.starFill,
            contentDescription = null,
            tint = Color.White, // white mask × gradient = the gradient, the image's alpha shapes it
            modifier = Modifier.size(size).graphicsLayer {
                scaleX = pop(); scaleY = pop()
                // The offscreen layer makes SrcIn blend only with the star's own pixels; without
                // it, the gradient would also cover whatever lies underneath.
                compositingStrategy = CompositingStrategy.Offscreen
            }.drawWithCache {
                // drawWithCache rebuilds the gradient only when the size changes, not on every pop
                // frame.
                val gradient = Brush.verticalGradient(listOf(GoldTop, GoldBottom))
                onDrawWithContent {
                    drawContent()
                    drawRect(brush = gradient, blendMode = BlendMode.SrcIn)
                }
            },
        )
    }
}

/**
 * Promo row for the maker's other app. The download pill records StatEvent.evvirelTap
 * and opens that app's store page.
 */
@Composable
fun EvviRelPromo(container: AppContainerApi) {
    val strings = LocalStrings.current
    val platform = LocalPlatform.current
    // The label is reused as the start of the pill's content description.
    val download = strings.get("APP.download")
    // Kept as a composable lambda so the same pill can be placed in either layout branch below.
    val fetch = @Composable {
        Text(
            download,
            Modifier.clip(CircleShape).background(Accent)
                .pressDim({ container.stats.record(StatEvent.evvirelTap); platform.openStore(StoreTarget.evviRel) })
                .semantics { contentDescription = "$download Fletchline" }
                .heightIn(min = 28.dp).padding(horizontal = 14.dp, vertical = 5.dp),
            color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // The download pill sits under the text on narrow widths and beside it on wide ones.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      // Below 480 dp the pill sits under the text and the row aligns to the top; at 400 dp, for
      // example, the icon lines up with the title instead of being centred against the taller
      // column.
      val narrow = maxWidth < 480.dp
      Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = if (narrow) Alignment.Top else Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(Res.drawable.evvirel_icon),
            contentDescription = null,
            modifier = Modifier.size(52.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width the icon and the pill leave over, so on
        // wide layouts the pill keeps its natural width at the right end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Fletchline Range", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(strings.get("APP.evvirel_pitch"), color = SecondaryText, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(AppIcons.starFill, null, modifier = Modifier.size(13.dp), tint = Color(0xFFFFCC00))
                Spacer(Modifier.width(4.dp))
                Text(strings.get("APP.evvirel_reviews"), color = SecondaryText, style = MaterialTheme.typography.labelSmall)
            }
            if (narrow) {
                Spacer(Modifier.size(6.dp))
                fetch()
            }
        }
        if (!narrow) {
            Spacer(Modifier.width(8.dp))
            fetch()
        }
    }
    }
}

// Animates the rate-app prompt fully in.
private suspend fun animateShown(shown: Animatable<Float, AnimationVector1D>) {
    // Fades in over 250 ms, easing out toward the end.
    shown.animateTo(1f, tween(250, easing = LinearOutSlowInEasing))
}

// Consumes taps without acting on them.
private suspend fun PointerInputScope.ignoreTaps() =
    detectTapGestures(onTap = { _: Offset -> })
