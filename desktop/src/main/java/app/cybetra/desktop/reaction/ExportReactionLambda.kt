/*
 * Turns a finished take into a pad idea by making the final video, copying it into media,
 * transcribing it, then capturing it with the video attached. Returns an error message on failure,
 * or null after clearing the take and opening the idea.
 */
package app.cybetra.desktop.reaction

import androidx.compose.runtime.MutableState
import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import app.cybetra.core.reaction.reactionMarkdown
import app.cybetra.platform.dateLabel
import app.cybetra.ui.reaction.ReactionEdit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExportReactionLambda(
  private val take: DesktopReaction.DesktopTake,
  private val pad: Pad,
  private val openIdea: (String) -> Unit,
  private val output: File,
  private val w: Int,
  private val h: Int,
  private val finalFor: MutableState<ReactionEdit?>,
  private val notes: Notes,
  ) {
    suspend operator fun invoke(edit: ReactionEdit, busy: (String) -> Unit): String? {
      val video = finalVideo(output, take, w, h, finalFor, edit, busy) ?: return "Couldn't make the video. Try again."
      busy("Writing the transcript…")
      // The media folder sits in the take folder's grandparent and is created if missing.
      val mediaDir = File(take.dir.parentFile.parentFile, "media").apply { mkdirs() }
      // The millisecond timestamp keeps file names apart between exports.
      val kept = File(mediaDir, "reaction-${System.currentTimeMillis()}.mp4")
      withContext(Dispatchers.IO) { CopyVideoLambda(video, kept).invoke() }
      // A failed transcription still saves the video, just without a transcript.
      val transcript = runCatching {
        // Progress shows only when the total is known, so 50 of 200 shows 25%.
        notes.transcribe(kept.absolutePath, true) { done: Long, total: Long ->
          if (total > 0) busy("Getting the speech model ready (once)… ${done * 100 / total}%")
        }
      }.getOrNull()
      busy("Saving to your pad…")
      val markdown = reactionMarkdown(dateLabel(take.startedAt), transcript)
      val attachments = listOf(Attachment(MediaKind.Video, kept.absolutePath, "video/mp4"))
      val idea = pad.capture(markdown, attachments) ?: return "Couldn't save it. Try again."
      // The take folder and stage are cleared only after capture succeeds, so a failed save can be
      // retried.
      take.dir.deleteRecursively()
      DesktopReaction.stage.value = DesktopReaction.Stage.Idle
      openIdea(idea.id)
      return null
    }
  }
