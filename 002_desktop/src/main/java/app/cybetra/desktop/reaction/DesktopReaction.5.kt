package app.cybetra.desktop.reaction

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment

/** Always-on-top, undecorated pill window centered at the top of the default screen while
 *  recording. Closing it stops the recording. */
@Composable
private fun RecordingPill() {
    // Read once per composition, so later screen changes do not move the pill.
    val screenBounds = remember { GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds }
    // 260 is half the 520 dp width, so the pill is centered horizontally: a 1920-wide screen at x
    // 0 gives x 700.
    val windowState = rememberWindowState(
        position = WindowPosition(
            (screenBounds.x + screenBounds.width / 2 - 260).dp,
            (screenBounds.y + 12).dp,
        ),
        size = DpSize(520.dp, 48.dp),
    )
    // Incremented every 250 ms while the pill is shown.
    val tick = remember { mutableIntStateOf(0) }
    // The bar retracts once 6 seconds have passed since it was last touched.
    val open = remember { mutableStateOf(true) }
    // Whether the picker is showing; reset when the bar retracts.
    val choosing = remember { mutableStateOf(false) }
    val layout by DesktopReaction.layout.collectAsState()
    // Time of the last touch, checked by the retraction loop below.
    val touchedAt = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        // Reports the bar as open at start, matching the initial value of open.
        DesktopReaction.barOpen(true)
        while (true) {
            kotlinx.coroutines.delay(250)
            tick.value += 1
            // Checked only every 250 ms, so retraction lands between 6 and 6.25 seconds after the
            // last touch.
            if (open.value && System.currentTimeMillis() - touchedAt.value > 6_000) {
                open.value = false
                choosing.value = false
                DesktopReaction.barOpen(false)
            }
        }
    }
    val timeline = DesktopReaction.timeline
    val stage = DesktopReaction.stage.value
    val recording = stage as? DesktopReaction.Stage.Recording
    // False both when the stage is not Recording and when no camera is among its devices.
    val hasCamera = recording?.devices?.camera != null
    // Remembered so onCloseRequest gets the same lambda instance on every recomposition.
    val stopIt = remember { { DesktopReaction.stop() } }
    Window(
        onCloseRequest = stopIt,
        state = windowState,
        title = "Cybetra · recording",
        undecorated = true,
        transparent = true,
        resizable = false,
        // Never take keyboard focus away from what is being recorded.
        focusable = false,
        alwaysOnTop = true,
    ) {
        recordingPillContent(
            open = open,
            touchedAt = touchedAt,
            timeline = timeline,
            hasCamera = hasCamera,
            tick = tick,
            choosing = choosing,
            layout = layout,
            windowScope = this,
        )
    }
}

/** Clickable text button, dimmed and lighter when not chosen. */
@Composable
private fun PillButton(
    label: String,
    chosen: Boolean = true,
    onClick: () -> Unit,
) {
    Text(
        label,
        Modifier.clickable(onClick = onClick),
        color = Color.White.copy(if (chosen) 1f else 0.6f),
        fontSize = 14.sp,
        fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Medium,
    )
}
