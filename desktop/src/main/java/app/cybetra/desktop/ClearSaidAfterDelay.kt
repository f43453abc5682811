/*
 * Waits four seconds, clears the said message, then calls toggle only if open is still true, so a
 * panel already marked closed during the wait is left alone.
 */
package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Attachment

import java.awt.Point
import java.awt.Window

import kotlinx.coroutines.delay

private suspend fun clearSaidAfterDelay(
  said: MutableState<String?>,
  open: MutableState<Boolean>,
  choosing: MutableState<Boolean>,
  rest: MutableState<Point>,
  state: WindowState,
  frame: MutableState<Window?>,
  shots: MutableState<List<Attachment>>,
) {
  delay(4000)
  said.value = null
  if (open.value) toggle(open, choosing, said, rest, state, frame, shots)
}
