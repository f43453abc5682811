package app.cybetra.desktop.reaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import app.cybetra.platform.dateLabel
import app.cybetra.ui.reaction.EditorFeeds
import app.cybetra.ui.reaction.ExportTarget
import app.cybetra.ui.reaction.ReactionEdit
import app.cybetra.ui.reaction.rememberEditorState

import java.awt.Desktop
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The editing window for a take: its files, feeds and preview, the editor itself and
 * the two ways to save the finished video.
 */
@Composable
private fun EditorWindow(
    take: DesktopReaction.DesktopTake,
    pad: Pad,
    notes: Notes,
    openIdea: (String) -> Unit,
) {
    val state = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(1100.dp, 900.dp),
    )
    val output = remember { File(take.dir, "final.mp4") }
    // Where your edits are kept between visits, beside the take they edit.
    val saved = remember { File(take.dir, "edit.json") }
    // The feeds are resolved once and reused for the preview and the editor.
    val sources = remember { take.feeds() }

    // Where you left off is where you arrive; otherwise a fresh edit of the take's cut.
    val initial = remember {
        // If edit.json is missing, can't be read or doesn't decode, you get a fresh edit instead
        // of an error.
        runCatching { ReactionEdit.decode(saved.readText()) }.getOrNull()
            ?: ReactionEdit(cut = take.cut)
    }

    // The picture for the monitor, released when the window goes.
    val preview = remember { DesktopPreview(sources) }
    // Runs once, when the window leaves composition.
    DisposableEffect(Unit) { onDispose { preview.close() } }

    // The video size: the longer side at most 1920, both sides even.
    val (w, h) = remember {
        val sw = take.devices.width
        val sh = take.devices.height
        // A 2560×1440 screen scales by 0.75 to 1920×1080, and a smaller screen keeps its size. The
        // `and -2` clears the lowest bit, so an odd 1081 becomes 1080.
        val scale = minOf(1.0, 1920.0 / max(sw, sh))
        ((sw * scale).toInt() and -2) to ((sh * scale).toInt() and -2)
    }

    val feeds = remember {
        EditorFeeds(
            aspect = w.toFloat() / h,
            hasCamera = sources.camera != null,
            hasMic = sources.mic != null,
            hasSound = sources.sound != null,
            cameraInScreen = take.cameraInScreen,
            shape = take.shape,
            screenLead = sources.screenLead, cameraLead = sources.cameraLead,
            micLead = sources.micLead, soundLead = sources.soundLead,
            gestures = "Drag or scroll to move · Ctrl + scroll to zoom · click a clip to select it · Space plays · S splits · Ctrl+Z undoes",
        )
    }

    // The real work runs off the main thread.
    LaunchedEffect(Unit) {
        // Both reads go through the clip files, so they stay off the main thread.
        withContext(Dispatchers.IO) {
            feeds.length = clipLength(sources.screen)
            feeds.waveform = sources.waveform()
        }
    }

    val editor = rememberEditorState()

    // The edit that [output] was last rendered for.
    val finalFor = remember { mutableStateOf<ReactionEdit?>(null) }
    // Where the finished video can go.
    val exports = remember {
        listOf(
            ExportTarget(
                "Save to Cybetra",
                "As an idea, with what you said written out",
                primary = true,
            ) { edit, busy ->
                val video = editorWindowFinalVideo(output, take, w, h, finalFor, edit, busy)
                    ?: return@ExportTarget "Couldn't make the final video. Try again."
                val id = ideaId()
                val words = notes.transcribe(video, id)
                // When no words came back from transcription, the idea is kept but marked pending.
                notes += Idea(
                    id = id,
                    device = pad.name,
                    label = dateLabel(take.startedAt),
                    duration = clipLength(video),
                    bytes = video.length(),
                    words = words,
                    pending = words == null,
                    source = "recorded",
                )
                openIdea(id)
                "rec-" + id.takeLast(10) + " is in your cabinet."
            },
            ExportTarget("Save to this computer", "Into Videos › Cybetra", false) { edit, busy ->
                val video = editorWindowFinalVideo(output, take, w, h, finalFor, edit, busy)
                    ?: return@ExportTarget "Couldn't make the video. Try again."
                val videos = File(System.getProperty("user.home"), "Videos")
                    .takeIf { it.isDirectory } ?: File(System.getProperty("user.home"))
                val folder = File(videos, "Cybetra").apply { mkdirs() }
                // Backslashes, slashes, colons and the other characters Windows forbids in names
                // become dashes, so the date label stays one file name.
                val named = "Cybetra reaction ${dateLabel(take.startedAt).replace(Regex("[\\\\/:*?\"<>|]"), "-")}.mp4"
                val out = File(folder, named)
                // Saving a take with the same date label again replaces the earlier file. A copy
                // that comes out empty counts as a failure.
                val ok = withContext(Dispatchers.IO) { video.copyTo(out, overwrite = true).length() > 0L }
                if (ok) {
                    // If the folder can't be shown, the save still counts as done.
                    runCatching { Desktop.getDesktop().open(out.parentFile) }
                    "Saved to your computer ✓  ${out.parentFile.path}"
                } else "Couldn't save it to your computer."
            },
        )
    }

    Window(
        onCloseRequest = { editor.back() },
        state = state,
        title = "Edit reaction",
    ) {
        EditorRoom(editor, exports, initial, preview, feeds, sources)
    }
}
