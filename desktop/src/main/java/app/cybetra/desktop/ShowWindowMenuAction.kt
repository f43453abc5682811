/*
 * Holds the same five values as ShowWindowAction and forwards them unchanged to showWindow, so
 * calling either object runs the same function with the same arguments.
 */
package app.cybetra.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import app.cybetra.core.Pad
import app.cybetra.platform.FileStore

/** Shows the window. */
class ShowWindowMenuAction(
    private val windowState: WindowState,
    private val store: FileStore,
    private val pad: Pad,
    private val visible: MutableState<Boolean>,
    private val focusSignal: MutableIntState,
) : () -> Unit {
    /**
     * Nothing is copied at construction, so later changes to the captured state are visible here.
     */
    override fun invoke() = showWindow(windowState, store, pad, visible, focusSignal)
}
