/*
 * After an 80 ms pause, raises and focuses the AWT window before the Compose focus request, and
 * runCatching ignores a failure of that request.
 */
package app.cybetra.desktop

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.FrameWindowScope

import kotlinx.coroutines.delay

internal suspend fun focusAfterDelay(frameScope: FrameWindowScope, focus: FocusRequester) {
  delay(80)
  frameScope.window.toFront()
  frameScope.window.requestFocus()
  runCatching { focus.requestFocus() }
}
