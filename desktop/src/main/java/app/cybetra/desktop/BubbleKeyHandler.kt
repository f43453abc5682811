/*
 * Turns Compose key events in the bubble panel into two actions by holding all the shared state
 * those actions need and passing it straight through to saveDraft or toggle. An instance is used
 * as a plain (KeyEvent) -> Boolean, so invoke just forwards to onKeyEvent. Only key-down events
 * can match, so key-up events and every other key return false and stay available to the rest of
 * the UI.
 */
package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.Notes

import java.awt.Point
import java.awt.Window

import kotlinx.coroutines.CoroutineScope

/**
 * Key handling for the bubble panel: Ctrl/Cmd+Enter saves the draft, Escape toggles the panel.
 * Returns whether the event was consumed.
 */
private class BubbleKeyHandler(
  private val scope: CoroutineScope,
  private val notes: Notes,
  private val speaking: Dictation,
  private val pad: Pad,
  private val draft: MutableState<String>,
  private val shots: MutableState<List<Attachment>>,
  private val saved: MutableState<String?>,
  private val open: MutableState<Boolean>,
  private val choosing: MutableState<Boolean>,
  private val said: MutableState<String?>,
  private val rest: MutableState<Point>,
  private val state: WindowState,
  private val frame: MutableState<Window?>,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent) = onKeyEvent(event)

  private fun onKeyEvent(e: KeyEvent): Boolean =
    when {
      // Either Ctrl or Meta satisfies the modifier test, so the chord works with Ctrl on Windows
      // and Linux and with Cmd on macOS.
      e.type == KeyEventType.KeyDown &&
        e.key == Key.Enter &&
        (e.isCtrlPressed || e.isMetaPressed) -> {
          saveDraft(speaking, scope, notes, draft, shots, pad, saved)
          true
        }

      // Escape has no modifier test, so Ctrl+Escape also reaches toggle.
      e.type == KeyEventType.KeyDown && e.key == Key.Escape -> {
        toggle(open, choosing, said, rest, state, frame, shots)
        true
      }

      else -> false
    }
}
