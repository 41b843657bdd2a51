/*
 * Defines the app's fixed dark palette and wires it into Material 3 through AppTheme, which also
 * installs the typography and several composition locals. AppTheme provides LocalRounded with a
 * Nunito family built by roundedFamily. Rounded and roundedStyle read that local back, so they
 * give Nunito only inside AppTheme's content and fall back to FontFamily.Default elsewhere.
 * PhaseColor.compose turns domain colour channels into Compose colours.
 */
package evvirel.archerytimer.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import evvirel.archerytimer.domain.theme.PhaseColor
import evvirel.archerytimer.ui.resources.Res
import evvirel.archerytimer.ui.resources.nunito_bold
import evvirel.archerytimer.ui.resources.nunito_extrabold
import evvirel.archerytimer.ui.resources.nunito_semibold

import org.jetbrains.compose.resources.Font

// The app's own fixed dark palette.
val Accent = Color(0xFF458BCA)

/**
 * Fills background, surface, surfaceDim and the two lowest surface containers in AppTheme's
 * scheme.
 */
val PageBackground = Color(0xFF1C1C1E)

/**
 * Fills surfaceVariant, surfaceContainer, surfaceContainerHigh and the tertiary container and
 * fixed slots.
 */
val CardBackground = Color(0xFF2C2C2E)

/**
 * Used both as the secondary colour and as onSurfaceVariant text.
 */
val SecondaryText = Color(0xFF8D8D93)

/**
 * Becomes outlineVariant in the scheme.
 */
val Separator = Color(0xFF38383A)

val OutlineGrey = Color(0xFF545458)

val Connected = Color(0xFF30D158)

/**
 * Serves as both error and errorContainer, each with white content on top.
 */
val Failure = Color(0xFFFF453A)

val Caution = Color(0xFFFF9F0A)

val Pending = Color(0xFFFFD60A)

val SwitchOffTrack = Color(0xFF39393D)

/**
 * Control points (0.42, 0) and (0.58, 1) give the standard CSS ease-in-out curve: slow at both
 * ends and fastest in the middle.
 */
val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * Reads LocalRounded at the call site, so the family follows whichever provider encloses the
 * caller.
 */
val Rounded: FontFamily
    @Composable @ReadOnlyComposable get() = LocalRounded.current

@Composable
private fun roundedFamily(): FontFamily {
    val semibold = Font(Res.font.nunito_semibold, FontWeight.SemiBold)
    val bold = Font(Res.font.nunito_bold, FontWeight.Bold)
    val extrabold = Font(Res.font.nunito_extrabold, FontWeight.ExtraBold)
    // Font is composable and is resolved on each composition; remember keyed on the three fonts
    // keeps one FontFamily instance while they are unchanged, instead of building a new one every
    // recomposition.
    return remember(semibold, bold, extrabold) { FontFamily(semibold, bold, extrabold) }
}

/**
 * Content sees the dark scheme, AppTypography, Nunito through LocalRounded, RowHighlight as the
 * default indication and accent-tinted text selection.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Every scheme slot is set explicitly, so no default Material tones appear; a transparent
    // surfaceTint removes the tonal tint that Material 3 adds to elevated surfaces.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color.White,
            primaryContainer = Accent,
            onPrimaryContainer = Color.White,
            inversePrimary = Accent,
            secondary = SecondaryText,
            onSecondary = Color.White,
            secondaryContainer = Color(0xFF636366),
            onSecondaryContainer = Color.White,
            tertiary = Accent,
            onTertiary = Color.White,
            tertiaryContainer = CardBackground,
            onTertiaryContainer = Color.White,
            background = PageBackground,
            onBackground = Color.White,
            surface = PageBackground,
            onSurface = Color.White,
            surfaceVariant = CardBackground,
            onSurfaceVariant = SecondaryText,
            surfaceTint = Color.Transparent,
            inverseSurface = Color.White,
            inverseOnSurface = Color.Black,
            error = Failure,
            onError = Color.White,
            errorContainer = Failure,
            onErrorContainer = Color.White,
            outline = OutlineGrey,
            outlineVariant = Separator,
            scrim = Color.Black,
            surfaceBright = Color(0xFF3A3A3C),
            surfaceContainer = CardBackground,
            surfaceContainerHigh = CardBackground,
            surfaceContainerHighest = Color(0xFF3A3A3C),
            surfaceContainerLow = PageBackground,
            surfaceContainerLowest = PageBackground,
            surfaceDim = PageBackground,
            primaryFixed = Accent,
            primaryFixedDim = Accent,
            onPrimaryFixed = Color.White,
            onPrimaryFixedVariant = Color.White,
            secondaryFixed = Color(0xFF636366),
            secondaryFixedDim = Color(0xFF636366),
            onSecondaryFixed = Color.White,
            onSecondaryFixedVariant = Color.White,
            tertiaryFixed = CardBackground,
            tertiaryFixedDim = CardBackground,
            onTertiaryFixed = Color.White,
            onTertiaryFixedVariant = Color.White,
        ),
        typography = AppTypography,
    ) {
        // Nested inside MaterialTheme, so these values override the indication and selection
        // colours that MaterialTheme itself provides; the selection background is Accent at 40%
        // alpha, so selected text stays readable.
        CompositionLocalProvider(
            LocalRounded provides roundedFamily(),
            LocalIndication provides RowHighlight,
            LocalTextSelectionColors provides TextSelectionColors(
                handleColor = Accent,
                backgroundColor = Accent.copy(alpha = 0.4f),
            ),
            content = content,
        )
    }
}

/**
 * Each channel goes through toFloat into Color's sRGB float constructor, with alpha defaulting to
 * 1, and values outside 0..1 are rejected; for example red 1, green 0.5 and blue 0 give an opaque
 * orange.
 */
fun PhaseColor.compose(): Color = Color(red.toFloat(), green.toFloat(), blue.toFloat())

// "tnum" selects tabular (fixed-width) digits.
@Composable
fun roundedStyle(weight: FontWeight, size: TextUnit): TextStyle =
    TextStyle(fontFamily = Rounded, fontWeight = weight, fontSize = size, fontFeatureSettings = "tnum")

/**
 * As a static local, a change of value recomposes everything under the provider, not only the
 * readers; the default applies outside AppTheme.
 */
private val LocalRounded: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf<FontFamily> { FontFamily.Default }

const val RoundedDigitAspect: Double = 0.64

/**
 * Starts from the Material defaults and overrides only the listed styles. All of them except
 * titleLarge get zero letter spacing, labelMedium drops to Normal weight, and bodyLarge, for
 * example, becomes 17sp text on 22sp lines.
 */
private val AppTypography = run {
    val base = Typography()
    // copy keeps the display and headline styles at their Material defaults.
    base.copy(
        titleLarge = base.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp),
        titleMedium = base.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp, lineHeight = 22.sp),
        bodyLarge = base.bodyLarge.copy(fontSize = 17.sp, letterSpacing = 0.sp, lineHeight = 22.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 15.sp, letterSpacing = 0.sp, lineHeight = 20.sp),
        bodySmall = base.bodySmall.copy(fontSize = 13.sp, letterSpacing = 0.sp, lineHeight = 18.sp),
        labelLarge = base.labelLarge.copy(fontSize = 17.sp, letterSpacing = 0.sp, lineHeight = 22.sp),
        labelMedium = base.labelMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.sp, lineHeight = 18.sp),
        labelSmall = base.labelSmall.copy(fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 16.sp),
    )
}
