package app.cybetra.desktop.reaction

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import app.cybetra.core.reaction.FfmpegCut
import app.cybetra.core.reaction.Focus
import app.cybetra.ui.reaction.ReactionEdit
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun reactionWindowsStage(stage: State<DesktopReaction.Stage>): DesktopReaction.Stage = stage.value

private fun startWindowStart(start: State<Focus>): Focus = start.value

private fun startWindowVisible(visible: MutableState<Boolean>): Boolean = visible.value

private fun setStartWindowVisible(visible: MutableState<Boolean>, value: Boolean) { visible.value = value }

private fun onStartLayoutPicked(value: String) {
    // valueOf throws on a name that matches no Focus constant.
    DesktopReaction.startLayout = Focus.valueOf(value)
}

private fun onChooseFirst(name: String) { DesktopReaction.choose(name) }

private fun onChooseSecond(name: String) { DesktopReaction.choose(camera = name) }

private fun onDevicesReady(devices: CaptureDevices?, scope: CoroutineScope, visible: MutableState<Boolean>, dataDir: File) {
    if (devices == null) return
    setStartWindowVisible(visible, false)
    scope.launch { captureDevicesTask(devices, dataDir) }
}

@Composable
private fun Frame(frame: ImageBitmap?, modifier: Modifier) = Box(modifier.background(Color.Black), Alignment.TopStart) {
    frame?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}

// Renders the edited cut with ffmpeg into `out`, reporting progress from ffmpeg's stdout.
private suspend fun render(take: DesktopReaction.DesktopTake, edit: ReactionEdit, w: Int, h: Int, out: File, progress: (Float) -> Unit): Boolean =
    withContext(Dispatchers.IO) {
        // A stale file from an earlier run could otherwise pass the length check.
        out.delete()
        val cmd = listOf(Ffmpeg.path) + FfmpegCut.args(take.feeds(), edit.cut, w, h, out.absolutePath,
            edit.mix, take.cameraInScreen, take.shape, inset = edit.inset)
        // Stderr goes to a log file so its pipe never fills and stalls ffmpeg. A failed start
        // returns false.
        val p = runCatching { ProcessBuilder(cmd).redirectError(File(take.dir, "render.log")).start() }.getOrNull()
            ?: return@withContext false
        coroutineContext[Job]?.invokeOnCompletion { if (p.isAlive) p.destroyForcibly() }          // cancel kills ffmpeg
        // Cut length is read as milliseconds, so total is in microseconds like out_time_us.
        // Coercing to 1 avoids dividing by zero. A 60000 ms cut gives 6e7, so out_time_us=30000000
        // reports 0.5.
        val total = edit.cut.length.coerceAtLeast(1) * 1000.0
        // Read errors, such as after a forced kill, are swallowed; the exit checks decide the
        // result.
        runCatching {
            p.inputStream.bufferedReader().forEachLine { line -> // progress lines: `out_time_us=<µs>`
                if (line.startsWith("out_time_us=")) line.substringAfter('=').toLongOrNull()
                    ?.let { progress((it / total).toFloat().coerceIn(0f, 1f)) }
            }
        }
        // The isActive check comes first so a cancelled render fails without waiting. exitValue is
        // read only after waitFor succeeds. An empty output file counts as failure.
        val ok = isActive && p.waitFor(30, TimeUnit.MINUTES) && p.exitValue() == 0 && out.length() > 0
        ok
    }
