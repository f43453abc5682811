package app.cybetra.desktop

import androidx.compose.ui.window.FrameWindowScope

// Bring the window to the front and give it focus.
internal fun focusWindow(frame: FrameWindowScope) {
  // Raised first, so the window is on top before focus is requested.
  frame.window.toFront()
  frame.window.requestFocus()
}
