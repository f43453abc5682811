package app.cybetra.desktop

import androidx.compose.ui.window.FrameWindowScope
import app.cybetra.core.Idea
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

// Remembers where the pinned note's window was moved to.
class PinPositionListener(
  private val places: PinPlaces,
  private val idea: Idea,
  private val window: FrameWindowScope,
) : ComponentAdapter() {
  /**
   * Runs on every move, including each step of a drag, so the last top-left point is stored under
   * idea.id.
   */
  override fun componentMoved(e: ComponentEvent) {
    places.set(idea.id, window.window.location)
  }
}
