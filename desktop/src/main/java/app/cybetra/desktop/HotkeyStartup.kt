package app.cybetra.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import app.cybetra.core.Pad
import app.cybetra.platform.FileStore
import javax.swing.SwingUtilities

/** Listens for messages from other instances and registers the global hotkey. */
class HotkeyStartup(
    private val appPath: String,
    private val startHidden: Boolean,
    private val visible: MutableState<Boolean>,
    private val windowState: WindowState,
    private val store: FileStore,
    private val pad: Pad,
    private val focusSignal: MutableIntState,
) {
    /**
     * Messages and the hotkey both post to the EDT, so every toggle and show runs on one thread.
     */
    fun run() {
        // "toggle" flips the box, anything else shows it. Both land on the EDT.
        SingleInstance.listen { msg ->
            SwingUtilities.invokeLater {
                if (msg == "toggle") toggleBox(visible, windowState, store, pad, focusSignal)
                else showWindow(windowState, store, pad, visible, focusSignal)
            }
        }
        // The hotkey always toggles; unlike a message, it never just shows.
        Hotkey.install(appPath) { SwingUtilities.invokeLater { toggleBox(visible, windowState, store, pad, focusSignal) } }
        // With startHidden, the window stays hidden until a message or the hotkey.
        if (!startHidden) showWindow(windowState, store, pad, visible, focusSignal)
    }
}
