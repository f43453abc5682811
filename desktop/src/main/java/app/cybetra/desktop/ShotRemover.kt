package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope

import app.cybetra.core.Attachment

/** Remove action for an attachment, bound to the application scope and the shot list. */
private class ShotRemover(
  private val applicationScope: ApplicationScope,
  private val shots: MutableState<List<Attachment>>,
) : (Attachment) -> Unit {
  /**
   * Lets removal be passed wherever an (Attachment) -> Unit is expected, with scope and list
   * already bound.
   */
  override fun invoke(shot: Attachment) = applicationScope.remove(shots, shot)
}
