/*
 * Waits three seconds and clears the saved message. If open is still true after the wait, it calls
 * toggle with the shared panel state; otherwise nothing else happens.
 */
package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Attachment

import java.awt.Point
import java.awt.Window

import kotlinx.coroutines.delay

private suspend fun clearSavedAfterDelay(
  saved: MutableState<String?>,
  open: MutableState<Boolean>,
  choosing: MutableState<Boolean>,
  said: MutableState<String?>,
  rest: MutableState<Point>,
  state: WindowState,
  frame: MutableState<Window?>,
  shots: MutableState<List<Attachment>>,
) {
  delay(3000)
  saved.value = null
  if (open.value) toggle(open, choosing, said, rest, state, frame, shots)
}
