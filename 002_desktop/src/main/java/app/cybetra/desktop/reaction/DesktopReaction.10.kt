package app.cybetra.desktop.reaction

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Window
import app.cybetra.core.reaction.Focus
import app.cybetra.core.reaction.ReactionTimeline
import app.cybetra.ui.reaction.ReactionEdit
import java.awt.Toolkit
import java.io.File

@Composable
private fun RecordingPill() {
  val timeline = remember { ReactionTimeline() }
  var tick by remember { mutableIntStateOf(0) }
  var open by remember { mutableStateOf(false) }
  var choosing by remember { mutableStateOf(false) }
  val layout by remember { derivedStateOf { timeline.at(tick) } }
  var touchedAt by remember { mutableStateOf(0L) }
  // Computed once at first composition, so events added later do not change it.
  val hasCamera = remember {
    timeline.events.any { it.focus == Focus.Both || it.focus == Focus.Picture }
  }

  // Opens the bar and restarts its idle timer.
  fun touch() {
    open = true
    touchedAt = System.currentTimeMillis()
    DesktopReaction.barOpen(true)
  }

  Window(
    onCloseRequest = {},
    undecorated = true,
    transparent = true,
    resizable = false,
    alwaysOnTop = true,
  ) {
    LaunchedEffect(Unit) {
      // Keeps the pill from taking keyboard focus when clicked.
      window.isFocusableWindow = false
      // Centres a 260-pixel-wide pill 24 pixels below the top: on a 1920-wide screen x is 830.
      window.setLocation((Toolkit.getDefaultToolkit().screenSize.width - 260) / 2, 24)
    }
    WindowDraggableArea {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Shows tick as m:ss, so 75 shows as "1:15".
        PillButton("${tick / 60}:${(tick % 60).toString().padStart(2, '0')}", open, { touch() })
        if (open && hasCamera && timeline.events.isNotEmpty()) {
          PillButton(layout.toString(), choosing, { touch(); choosing = !choosing })
        }
      }
    }
  }
}

@Composable
private fun EditorWindow(take: DesktopReaction.DesktopTake) {
  val preview = remember(take) { DesktopPreview(take) }
  DisposableEffect(preview) { onDispose { preview.close() } }
  val saved = File(take.dir, "edit.json")
  val output = File(take.dir, "final.mp4")
  val w = 1280
  val h = 720
  var finalFor by remember { mutableStateOf<ReactionEdit?>(null) }

  // Drops the take and goes back to idle.
  fun close() {
    // Also removes edit.json and final.mp4, which live in this directory.
    take.dir.deleteRecursively()
    DesktopReaction.stage.value = DesktopReaction.Stage.Idle
  }

  // Renders the edit unless the file on disk already matches it; null when rendering fails.
  suspend fun finalVideo(edit: ReactionEdit, busy: (String) -> Unit): File? {
    // Reuse the file only when it was rendered from an equal edit and is non-empty; any change to
    // the edit forces a new render.
    if (finalFor == edit && output.length() > 0L) return output
    busy("Making your video\u2026 0%")
    // Progress 0.425 shows as 42%.
    val ok = render(take, edit, w, h, output) { busy("Making your video\u2026 ${(it * 100).toInt()}%") }
    // Only a successful render is remembered, so a failed one is retried on the next export.
    if (ok) finalFor = edit
    return output.takeIf { ok }
  }

  Window(onCloseRequest = { close() }, title = "cybetra") {
    ReactionEditor(
      onChange = { edit -> runCatching { saved.writeText(edit.encode()) } },
      screen = { m -> Frame(preview.screenFrame, m) },
      camera = { m -> Frame(preview.cameraFrame, m) },
      export = { edit, busy -> finalVideo(edit, busy) },
    )
  }
}
