package app.cybetra.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import app.cybetra.desktop.reaction.DesktopReaction
import app.cybetra.platform.FileStore
import app.cybetra.ui.Screen

import java.io.File

import javax.swing.SwingUtilities

// Wire up the single-instance messages and the global hotkeys, then open the window: on the
// Notes screen with the note loaded if launched with a note file.
internal fun startup(
  appPath: String?,
  notesFile: File?,
  notes: Notes,
  startHidden: Boolean,
  visible: MutableState<Boolean>,
  windowState: WindowState,
  store: FileStore,
  pad: Pad,
  startScreen: MutableState<Screen>,
  focusSignal: MutableIntState,
) {
  SingleInstance.listen { msg ->
    // The window is touched here, so handle the message on the EDT.
    SwingUtilities.invokeLater {
      when {
        msg == "toggle" -> toggleBox(visible, windowState, store, pad, startScreen, focusSignal)
        msg.startsWith("notes\t") -> {
          // Everything after the first tab is the path, so a path that itself holds tabs stays
          // whole.
          val f = File(msg.substringAfter('\t'))
          // A missing or non-file path still shows the window, on its default screen, without
          // starting a note.
          if (f.isFile) {
            notes.startFile(f.path, f.name)
            showWindow(windowState, store, pad, startScreen, visible, focusSignal, Screen.Notes)
          } else {
            showWindow(windowState, store, pad, startScreen, visible, focusSignal)
          }
        }
        else -> showWindow(windowState, store, pad, startScreen, visible, focusSignal)
      }
    }
  }
  // The stop key is passed as a lambda, so it reads the device state when called rather than at
  // install.
  Hotkey.install(
    appPath,
    { pad.state.value.device.stopKey },
    { SwingUtilities.invokeLater { DesktopReaction.stop() } },
    // Toggle the window from its current state, so the same key opens and closes it.
    { SwingUtilities.invokeLater { toggleBox(visible, windowState, store, pad, startScreen, focusSignal) } },
  )
  // A note file takes precedence over startHidden: the window opens even when started hidden.
  if (notesFile != null) {
    // Launched with a note file: load it and open on Notes.
    notes.startFile(notesFile.path, notesFile.name)
    showWindow(windowState, store, pad, startScreen, visible, focusSignal, Screen.Notes)
  } else if (!startHidden) {
    // Otherwise show the window unless started hidden.
    showWindow(windowState, store, pad, startScreen, visible, focusSignal)
  }
}
