package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.localization.L
import evvirel.archerytimer.ui.localization.LocalStrings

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
