package app.cybetra.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

import java.awt.event.ComponentListener

/** Removes the window's move listener when the effect is disposed. */
class WindowListenerDisposable(
    private val frame: FrameWindowScope,
    private val listener: ComponentListener,
) : DisposableEffectResult {
    /**
     * Only this exact listener instance is removed; a different instance would leave the
     * registered one in place.
     */
    override fun dispose() {
        frame.window.removeComponentListener(listener)
    }
}
