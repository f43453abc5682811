package app.cybetra.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.ComponentListener

/** Removes the window move listener when the window is disposed. */
class ListenerDisposer(
  private val window: FrameWindowScope,
  private val listener: ComponentListener,
) : DisposableEffectResult {
  /**
   * Needs the same listener instance that was added, because AWT ignores removing one it never
   * registered.
   */
  override fun dispose() {
    window.window.removeComponentListener(listener)
  }
}
