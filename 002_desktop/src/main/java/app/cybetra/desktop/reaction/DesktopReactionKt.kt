package app.cybetra.desktop.reaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import app.cybetra.core.reaction.FfmpegCut
import app.cybetra.ui.reaction.EditorFeeds
import app.cybetra.ui.reaction.EditorState
import app.cybetra.ui.reaction.ReactionEdit
import app.cybetra.ui.reaction.ReactionEditor
import java.io.File

/**
 * The content of the reaction editor window: wires the remembered save callback, the preview
 * slots and the take's stop action into the editor. The camera slot exists only when the take
 * has a camera feed.
 */
@Composable
private fun FrameWindowScope.EditorWindowContent(
    initial: ReactionEdit,
    saved: File,
    preview: DesktopPreview,
    feeds: EditorFeeds,
    sources: FfmpegCut.Feeds,
    exports: List<File>,
    take: DesktopReaction.DesktopTake,
    editor: EditorState,
) {
    // The save callback is remembered per window scope and saved file, and the stop reference per
    // take, so recompositions pass the same lambda instances to the editor. A different saved file
    // or take creates a fresh callback.
    ReactionEditor(
        initial,
        remember(this, saved) { { edit: ReactionEdit -> saveEdit(this, saved, edit) } },
        preview,
        feeds,
        { m: Modifier -> previewContent(preview, m) },
        sources.camera?.let { @Composable { m: Modifier -> cameraPreview(preview, m) } },
        exports,
        remember(take) { take::stop },
        editor,
    )
}
