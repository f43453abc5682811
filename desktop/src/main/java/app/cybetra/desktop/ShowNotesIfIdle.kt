package app.cybetra.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Pad
import app.cybetra.core.notes.NoteSession
import app.cybetra.core.notes.Notes
import app.cybetra.platform.FileStore
import app.cybetra.ui.Screen

// Show the Notes screen when a note session is active, the window is hidden and the note
// isn't shown in a bubble.
internal fun showNotesIfIdle(
  notes: Notes,
  session: State<NoteSession?>,
  visible: MutableState<Boolean>,
  windowState: WindowState,
  store: FileStore,
  pad: Pad,
  startScreen: MutableState<Screen>,
  focusSignal: MutableIntState,
) {
  // Any one guard stops here: no active session, a window already showing, or a note in a bubble
  // leaves the window alone.
  if (session.value == null || visible.value || notes.inBubble) return
  showWindow(windowState, store, pad, startScreen, visible, focusSignal, Screen.Notes)
}
