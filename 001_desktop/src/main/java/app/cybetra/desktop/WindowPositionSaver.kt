package app.cybetra.desktop

import androidx.compose.ui.window.FrameWindowScope
import app.cybetra.platform.FileStore
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Saves the window position to [FileStore] when the showing window moves. */
class WindowPositionSaver(
    private val window: FrameWindowScope,
    private val store: FileStore,
) : ComponentAdapter() {
    override fun componentMoved(e: ComponentEvent?) {
        // Saved only while showing, as "x,y", for example "120,80"; moves of a hidden window are
        // ignored.
        if (window.window.isShowing) store.put("desktop.windowPos", "${window.window.x},${window.window.y}")
    }
}
