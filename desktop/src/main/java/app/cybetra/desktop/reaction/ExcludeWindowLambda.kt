/*
 * Waits 300 ms in a coroutine, then passes this Compose window to CaptureExclusion.exclude.
 */
package app.cybetra.desktop.reaction

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

class ExcludeWindowLambda(private val frameWindow: FrameWindowScope) {
    suspend operator fun invoke() { delay(300); CaptureExclusion.exclude(frameWindow.window) }
  }
