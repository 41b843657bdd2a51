package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Compact numeric input with an optional label on top. The text follows
 *  [value] whenever the field is not being edited. */
@Composable
fun NumberField(
    title: String?,
    tint: Color,
    range: IntRange,
    value: Int,
    set: (Int) -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
    height: Dp? = null,
    onBegin: (() -> Unit)? = null,
) {
    // Seeded from the first value only; later changes to value reach the text through the effect
    // below.
    val text = remember { mutableStateOf(value.toString()) }
    val editing = remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // Reruns on every new value, but leaves the text alone while editing.isEditing() is true, so
    // an outside update never overwrites digits being typed.
    LaunchedEffect(value) {
        if (!editing.isEditing()) text.setFieldText(value.toString())
    }
    // Keep a focused field visible when the keyboard opens, using the IME
    // window inset and the field's measured size.
    val requester = remember { BringIntoViewRequester() }
    // Stays IntSize.Zero until the field is first measured by onSizeChanged below.
    val size = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // Keyed on the editing flag, so each flip cancels the running sync and starts a new one.
    LaunchedEffect(editing.isEditing()) {
        syncBringIntoView(density, requester, editing, imeInsets, size)
    }
    // The number is the dominant element of the field: number big and bold,
    // label small on top.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null title leaves out the label entirely, so no 6.dp gap is added above the field.
        if (title != null) Text(
            title,
            color = tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // Modifier order matters. onSizeChanged comes before the padding, so it measures the whole
        // field including the padding. The clip comes before the background, so the tint gets
        // rounded corners. The fixed height comes before the padding, so the 12.dp vertical
        // padding sits inside the given height instead of adding to it.
        BasicTextField(
            value = text.fieldText(),
            onValueChange = { text.onTextChange(set, range, it) },
            modifier = Modifier.fillMaxWidth().bringIntoViewRequester(requester)
                // The field's own measured size, used when bringing it into view.
                .onSizeChanged { size.onSizeChanged(it) }
                .clip(RoundedCornerShape(10.dp))
                // Only the selected field gets the accent; the rest stay a
                // subtle tint of their own colour.
                .then(if (isSelected) Modifier.background(accent) else Modifier.background(tint.copy(alpha = 0.12f)))
                .then(if (height != null) Modifier.height(height) else Modifier)
                // Focus changes update the editing state.
                .onFocusChanged { onFocusChange(onBegin, editing, value, range, set, text, it) }
                .padding(horizontal = 10.dp, vertical = if (height != null) 12.dp else 8.dp),
            textStyle = TextStyle(
                // White digits stand out on the solid accent of a selected field.
                color = if (isSelected) Color.White else tint,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                // Tabular figures keep the digit width constant, so the number never
                // jiggles as it's typed and reads uniformly.
                fontFeatureSettings = "tnum",
            ),
            singleLine = true,
            cursorBrush = SolidColor(if (isSelected) Color.White else tint),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focus.onDoneAction(this) }),
        )
    }
}
