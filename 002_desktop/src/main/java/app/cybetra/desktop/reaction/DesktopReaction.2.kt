package app.cybetra.desktop.reaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import java.io.File

private val INK = Color(0xFF1F2430)
private val RED = Color(0xFFE5484D)
private val BLUE = Color(0xFF2F6FED)

// Shows the floating camera and the window that fits the current reaction stage.
@Composable
fun ApplicationScope.ReactionWindows(pad: Pad, notes: Notes, dataDir: File, openIdea: (String) -> Unit) {
    val stage by DesktopReaction.stage.collectAsState()
    // Composed outside the stage switch, so it is present in every stage, Idle included.
    FloatingCameraWindow()
    when (val s = stage) {
        DesktopReaction.Stage.Idle -> {}
        is DesktopReaction.Stage.Ready -> StartWindow(s.devices, dataDir)
        is DesktopReaction.Stage.Recording -> RecordingPill()
        is DesktopReaction.Stage.Editing -> EditorWindow(s.take, pad, notes, openIdea)
    }
}

@Composable
private fun StartWindow(devices: CaptureDevices, dataDir: File) {
    val state = rememberWindowState(position = WindowPosition.Aligned(Alignment.Center), size = DpSize(520.dp, 430.dp))
    // Work launched here is cancelled once the stage leaves Ready and this window leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Hiding through visible keeps the window and this scope in composition, so StartPanel can
    // hide itself while its work continues.
    var visible by remember { mutableStateOf(true) }
    // Closing calls DesktopReaction.close() instead of clearing visible.
    Window(
        onCloseRequest = { DesktopReaction.close() },
        state = state,
        visible = visible,
        title = "Record a reaction",
        resizable = false,
        alwaysOnTop = true,
    ) {
        StartPanel(devices = devices, dataDir = dataDir, scope = scope, setVisible = { visible = it })
    }
}
