/*
 * Copies the video over the target file and returns true on success, false instead of throwing.
 */
package app.cybetra.desktop.reaction

import java.io.File

class CopyVideoLambda(
    private val video: File,
    private val target: File,
    ) {
      operator fun invoke(): Boolean = runCatching { video.copyTo(target, overwrite = true) }.isSuccess
  }
