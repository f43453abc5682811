package app.cybetra.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

/** Removes the window move listener when the window is disposed. */
class ListenerDisposer(
    private val window: FrameWindowScope,
    private val moved: WindowPositionSaver,
) : DisposableEffectResult {
    /**
     * Must be the same WindowPositionSaver instance that was added; removing any other does
     * nothing.
     */
    override fun dispose() = window.window.removeComponentListener(moved)
}
