package app.cybetra.desktop.reaction

import java.io.File
import java.util.concurrent.TimeUnit

/** The ffmpeg that does the capturing, and how to find it. */
object Ffmpeg {
    /**
     * A missing os.name counts as not Windows.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    /** Where ffmpeg is, resolved once: the bundled binary if there is one, else the plain name. */
    val path: String by lazy {
        val binary = if (windows) "ffmpeg.exe" else "ffmpeg"
        // A bundled binary that cannot be executed is copied somewhere it can be.
        val bundled =
            System.getProperty("compose.application.resources.dir")
                ?.let { File(File(it, "ffmpeg"), binary) }
                ?.takeIf { it.isFile }
        when {
            // With no bundled binary, the plain name is looked up on the PATH.
            bundled == null -> binary
            bundled.canExecute() -> bundled.absolutePath
            else -> runnableCopy(bundled.parentFile, binary) ?: binary
        }
    }

    /**
     * A copy of the bundled directory to run from, in a cache directory named by the binary's size.
     * Every file of the bundle is copied and made executable.
     */
    private fun runnableCopy(
        source: File,
        binary: String,
    ): String? = runCatching {
        // The size in the name means a bundle with a different-sized binary gets a fresh copy.
        val dir = File(System.getProperty("user.home"), ".cache/cybetra/ffmpeg-${File(source, binary).length()}")
        val runs = File(dir, binary)
        if (!runs.canExecute()) {
            dir.mkdirs()
            source.listFiles()?.forEach { file ->
                file.copyTo(File(dir, file.name), overwrite = true).setExecutable(true)
            }
        }
        runs.takeIf { it.canExecute() }?.absolutePath
    }.getOrNull()

    /** Runs ffmpeg with [args] and returns its combined output, or "" on failure. */
    fun output(
        vararg args: String,
        timeoutSeconds: Long = 10,
    ): String = runCatching {
        val process = ProcessBuilder(listOf(path) + args).redirectErrorStream(true).start()
        val listing = StringBuilder()
        // The output is drained on its own thread so ffmpeg cannot stall on a full pipe during
        // waitFor.
        val reader = Thread { listing.append(process.inputStream.bufferedReader().readText()) }
        reader.isDaemon = true
        reader.start()
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) process.destroyForcibly()
        // Waits at most one more second for the reader.
        reader.join(1000)
        listing.toString()
    }.getOrDefault("")
}
