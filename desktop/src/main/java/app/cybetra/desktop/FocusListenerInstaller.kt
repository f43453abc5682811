package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hides the box when its window loses focus. */
class FocusListenerInstaller(
    private val window: FrameWindowScope,
    private val scope: CoroutineScope,
    private val visible: MutableState<Boolean>,
) {
    fun run() {
        window.window.addWindowFocusListener(object : WindowFocusListener {
            override fun windowGainedFocus(e: WindowEvent?) = Unit
            override fun windowLostFocus(e: WindowEvent?) {
                // Focus moving to another showing window of the same class is not a close.
                val other = e?.oppositeWindow
                // A null opposite window means focus left the app, so the delayed check runs.
                if (other != null && other != window.window && other.isShowing
                    && other.javaClass == window.window.javaClass
                ) return
                // Defer, then hide only if neither this window nor another of ours has focus.
                scope.launch {
                    // The 120 ms pause lets focus settle on its new owner before it is checked.
                    delay(120)
                    // Checks both, since focus may have reached one of our windows of another
                    // class.
                    if (!window.window.isFocused && !ownWindowFocused(window.window)) visible.value = false
                }
            }
        })
    }
}
