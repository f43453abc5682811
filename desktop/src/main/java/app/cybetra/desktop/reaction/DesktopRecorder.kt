package app.cybetra.desktop.reaction

import app.cybetra.core.reaction.VideoBudget
import app.cybetra.core.reaction.VideoContent
import java.io.File
import java.util.concurrent.TimeUnit

/** Runs several ffmpeg captures side by side, and knows how to stop them all. */
class DesktopRecorder(
    private val devices: CaptureDevices,
    val dir: File,
) {
    val screen = File(dir, "screen.mkv")
    val camera = File(dir, "camera.mkv")
    val mic = File(dir, "mic.wav")
    val sound = File(dir, "sound.wav")

    /** One ffmpeg process per source. */
    private class Feed(val file: File, val process: Process, val startedAt: Long)

    private val feeds = mutableListOf<Feed>()

    /** Stops the captures should the app exit mid-take; removed again once the take ends. */
    private val hook = Thread { feeds.forEach { if (it.process.isAlive) it.process.destroy() } }

    fun start() {
        dir.mkdirs()
        // Both audio sources are written as 16-bit PCM.
        val pcm = listOf("-c:a", "pcm_s16le")

        // If devices.screen is null, screen.mkv is never written and stop returns false.
        record(devices.screen, screen, video(devices.width, devices.height, VideoContent.Screen))
        // The camera is also the live preview, so it is captured once, filtered, split,
        // and fed to both the recording and the preview.
        devices.camera?.let { cam ->
            val args =
                listOf(Ffmpeg.path, "-hide_banner", "-loglevel", "warning", "-y", "-thread_queue_size", "1024") +
                    cam +
                    listOf(
                        "-filter_complex",
                        "[0:v]hflip,split=2[rec][pre];[pre]${CameraFrames.PREVIEW_FILTER}[p]",
                        "-map",
                        "[rec]",
                    ) +
                    video(1280, 720, VideoContent.Face) +
                    camera.absolutePath +
                    listOf("-map", "[p]") +
                    CameraFrames.previewOutput
            val process =
                ProcessBuilder(args).redirectError(File(dir, "camera.log")).start()
            // Stdout goes to CameraFrames rather than to a file, and only stderr goes to
            // camera.log.
            CameraFrames.read(process.inputStream)
            feeds += Feed(camera, process, System.currentTimeMillis())
        }
        record(devices.mic, mic, pcm)
        record(devices.sound, sound, pcm)

        // If the app dies, its ffmpegs must not be left behind.
        Runtime.getRuntime().addShutdownHook(hook)
    }

    /** How long before [at] each feed started, keyed by its file name. */
    fun leads(at: Long): Map<String, Long> =
        feeds.associate { it.file.name to (at - it.startedAt).coerceAtLeast(0L) }

    /** Asks each feed to finish, then waits. Sending "q" lets ffmpeg close its container. */
    fun stop(): Boolean {
        // Every feed is asked to quit before any is waited on, so they wind down together rather
        // than one after another.
        for (feed in feeds) {
            // Writing fails if that ffmpeg has already exited, and the error is ignored.
            runCatching {
                feed.process.outputStream.write("q".toByteArray())
                feed.process.outputStream.flush()
            }
        }
        for (feed in feeds) {
            // A feed that ignores "q" for 15 seconds is destroyed, then killed forcibly after 5
            // more.
            val done = feed.process.waitFor(15, TimeUnit.SECONDS)
            if (!done) {
                feed.process.destroy()
                if (!feed.process.waitFor(5, TimeUnit.SECONDS)) feed.process.destroyForcibly()
            }
        }
        Runtime.getRuntime().removeShutdownHook(hook)
        // Success means the screen recording has data.
        return screen.length() > 0L
    }

    fun cancel() {
        // Each capture is waited for, so none still writes into the folder as it is deleted.
        feeds.forEach { it.process.destroyForcibly().waitFor() }
        Runtime.getRuntime().removeShutdownHook(hook)
        dir.deleteRecursively()
    }

    private fun record(input: List<String>?, output: File, codec: List<String>) {
        // A null input means the source is absent, so no process or feed is created.
        val source = input ?: return
        val args =
            listOf(Ffmpeg.path, "-hide_banner", "-loglevel", "warning", "-y", "-thread_queue_size", "1024") +
                source + codec + output.absolutePath
        val process =
            ProcessBuilder(args)
                .redirectErrorStream(true)
                .redirectOutput(File(dir, "${output.nameWithoutExtension}.log"))
                .start()
        feeds += Feed(output, process, System.currentTimeMillis())
    }

    private fun video(
        width: Int,
        height: Int,
        content: VideoContent,
    ): List<String> = listOf(
        "-c:v",
        "libopenh264",
        "-b:v",
        VideoBudget.ffmpeg(width, height, content),
        "-g",
        "30",
        "-pix_fmt",
        "yuv420p",
    )
}
