package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Hide the window when it loses focus, unless focus moved to another showing window of the
// same class (one of our own note windows).
internal fun watchWindowFocus(
  frame: FrameWindowScope,
  scope: CoroutineScope,
  visible: MutableState<Boolean>,
) {
  val listener =
    object : WindowFocusListener {
      override fun windowGainedFocus(e: WindowEvent?) {}

      override fun windowLostFocus(e: WindowEvent?) {
        // AWT gives a null opposite window when focus goes to another application, so that case
        // falls through to hiding.
        val opp = e?.oppositeWindow
        if (
          opp != null &&
          opp !== frame.window &&
          opp.isShowing &&
          opp.javaClass == frame.window.javaClass
        ) return
        scope.launch {
          // Let focus settle before deciding to hide.
          delay(120)
          // Checked again after the delay, since focus may have returned to this window or another
          // of ours meanwhile.
          if (!frame.window.isFocused && !ownWindowFocused(frame.window)) {
            visible.value = false
          }
        }
      }
    }
  frame.window.addWindowFocusListener(listener)
}
