/*
 * Releases the DesktopPreview when its Compose DisposableEffect leaves composition.
 */
package app.cybetra.desktop.reaction

import androidx.compose.runtime.DisposableEffectResult

class PreviewDisposer(private val preview: DesktopPreview): DisposableEffectResult {
    override fun dispose() { preview.release() }
  }
