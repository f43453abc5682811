package app.cybetra.desktop

import androidx.compose.ui.window.FrameWindowScope

import app.cybetra.platform.FileStore

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

// Save the window's top-left corner as "x,y" whenever it moves while showing.
internal class WindowPositionSaver(private val frame: FrameWindowScope, private val store: FileStore) :
  ComponentAdapter() {
  override fun componentMoved(e: ComponentEvent?) {
    // Stored like "120,80"; moves while not showing leave the last saved position unchanged.
    if (frame.window.isShowing) store.put(KEY_WINDOW_POS, "${frame.window.x},${frame.window.y}")
  }
}
