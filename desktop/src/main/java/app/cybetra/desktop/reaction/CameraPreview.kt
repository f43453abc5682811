package app.cybetra.desktop.reaction

import java.util.concurrent.TimeUnit

/**
 * Mirrored live webcam preview, run as a second ffmpeg process that pipes MJPEG frames to
 * [CameraFrames].
 */
class CameraPreview(private val input: List<String>) {
    private var process: Process? = null

    fun start() {
        val args = buildList {
            add(Ffmpeg.path); add("-hide_banner"); add("-loglevel"); add("error")
            // Input options must precede the filter and output arguments below.
            addAll(input)
            // Mirror the preview, then apply the preview rate and size.
            add("-vf"); add("hflip," + CameraFrames.PREVIEW_FILTER)
            addAll(CameraFrames.previewOutput)
        }
        process = runCatching {
            // stderr is discarded so an unread pipe cannot fill and stall ffmpeg.
            ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        }.getOrNull()?.also { CameraFrames.read(it.inputStream) }
    }

    fun stop() {
        process?.let { p ->
            p.destroy()
            // Asks ffmpeg to exit first, forcing it only after two seconds.
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        }
        process = null
    }
}
