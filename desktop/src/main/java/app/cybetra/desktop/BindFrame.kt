/*
 * Stores the composable's AWT window in shared state so code outside the window scope can reach
 * it.
 */
package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Window

internal fun bindFrame(frameScope: FrameWindowScope, frame: MutableState<Window?>) {
  frame.value = frameScope.window
}
