package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.ui.localization.LocalStrings

// The grouped-form parts the settings, devices and watch screens share.

/** Start inset of a row's text when the row has an icon, and of the divider under it. */
val iconRowInset: Dp = 56.dp

/** The screens' form, centred and kept to a readable width. */
@Composable
fun FormColumn(content: @Composable ColumnScope.() -> Unit) {
    // The form fills the width up to 680 dp; on wider screens wrapContentWidth centres it.
    Column(
        Modifier.fillMaxWidth().wrapContentWidth().widthIn(max = 680.dp).padding(horizontal = 16.dp),
        content = content,
    )
}

/** A screen's top bar: the title centred between the navigation icon and the actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit = ComposableSingletonsComponents.emptyContent,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsComponents.emptyRowContent,
) {
    CenterAlignedTopAppBar(
        title = { Text(title, maxLines = 1, style = MaterialTheme.typography.titleMedium) },
        navigationIcon = navigationIcon,
        actions = actions,
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = PageBackground),
    )
}

/** A rounded card holding rows. */
@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background, so the background takes the rounded corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CardBackground),
        content = content,
    )
}

/** The small caption above a card. */
@Composable
fun SectionHeader(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 28.dp, bottom = 6.dp),
        color = SecondaryText,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The note under a card. */
@Composable
fun SectionFooter(text: String, color: Color = SecondaryText) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp),
        color = color,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The hairline between rows, starting at [inset]. */
@Composable
fun RowDivider(inset: Dp = 16.dp) {
    // The default inset of 16 dp matches a row's text without an icon.
    HorizontalDivider(Modifier.padding(start = inset), thickness = 0.5.dp, color = Separator)
}

@Composable
fun RowTitle(text: String, color: Color = Color.White) {
    Text(text, color = color, style = MaterialTheme.typography.bodyLarge)
}

@Composable
fun RowSubtitle(text: String, tint: Color = SecondaryText) {
    Text(text, color = tint, style = MaterialTheme.typography.bodyMedium)
}

/**
 * One row of a card: an optional [icon], the [title] and [content] stacked, then [trailing]. With
 * [onClick] the whole row is tappable while [enabled].
 */
@Composable
fun FormRow(
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable ColumnScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = ComposableSingletonsComponents.emptyRowContent,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // clickable comes before padding, so the padding is part of the tap area; the row is never
    // shorter than 44 dp.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .heightIn(min = 44.dp)
            .padding(start = if (icon == null) 16.dp else 0.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon box is as wide as iconRowInset, so the text lines up with an inset divider; the
        // start padding is then 0.
        if (icon != null) Box(Modifier.width(iconRowInset), contentAlignment = Alignment.Center) { icon() }
        Column(Modifier.weight(1f)) {
            // The title goes above the content, in the same column.
            title?.invoke(this)
            content()
        }
        trailing()
    }
}

/** Dims while pressed, in place of a ripple, and calls [onClick] on a tap. */
@Composable
fun Modifier.pressDim(onClick: () -> Unit): Modifier {
    // Remembered, so the pressed state survives recomposition.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // With no indication there is no ripple; the alpha alone shows the press.
    return alpha(if (pressed) 0.4f else 1f).clickable(source, indication = null, onClick = onClick)
}

/** A green track when on, a dark one when off, a white thumb, no outline. */
@Composable
fun iosSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = Connected,
    checkedBorderColor = Color.Transparent,
    uncheckedThumbColor = Color.White,
    uncheckedTrackColor = SwitchOffTrack,
    uncheckedBorderColor = Color.Transparent,
)

/** A failure as a row: the sentence, then the selectable diagnostic. */
@Composable
fun SyncFailureNote(failure: SyncError) {
    val strings = LocalStrings.current
    // The icon is decorative; the sentence carries the meaning.
    FormRow(icon = { Icon(AppIcons.warning, contentDescription = null, tint = Failure) }) {
        Text(failure.sentence(strings), color = Failure, style = MaterialTheme.typography.bodyMedium)
        // Selectable, so the diagnostic can be copied.
        SelectionContainer { Text(failure.diagnostic, color = SecondaryText, fontSize = 12.sp) }
    }
}

/** The icon of an informative row. */
@Composable
fun InfoRowIcon() = watchIcon()

/** The icon of a row that syncs again. */
@Composable
fun SyncIcon() = restartIcon()
