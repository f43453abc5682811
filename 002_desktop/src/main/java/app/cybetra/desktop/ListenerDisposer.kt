package app.cybetra.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class ListenerDisposer(
  private val window: FrameWindowScope,
  private val listener: PinPositionListener,
) : DisposableEffectResult {
  /**
   * Needs the same listener instance that was added, because AWT ignores removing one it never
   * registered.
   */
  override fun dispose() {
    window.window.removeComponentListener(listener)
  }
}
