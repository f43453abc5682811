package app.cybetra.desktop

import androidx.compose.ui.window.FrameWindowScope

/** Raises the window and requests focus for it. */
class WindowFocusRequester(private val window: FrameWindowScope) {
    fun run() {
        // Raised first so the window is on top when focus is requested.
        window.window.toFront()
        window.window.requestFocus()
    }
}
