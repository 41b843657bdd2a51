package evvirel.archerytimer.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Animates the rate-app prompt fully in.
private suspend fun animateShown(shown: Animatable<Float, AnimationVector1D>) {
    // Suspends until the value reaches 1f over 250 ms, fast at first and slowing at the end.
    // Cancelling the caller stops it midway.
    shown.animateTo(1f, tween(250, easing = LinearOutSlowInEasing))
}

// Consumes taps without acting on them.
private suspend fun PointerInputScope.ignoreTaps() =
    detectTapGestures(onTap = { _: Offset -> })
