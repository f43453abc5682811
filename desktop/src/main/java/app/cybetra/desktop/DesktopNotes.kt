/*
 * Captures live audio for notes and decodes chosen recordings into speech-rate PCM. A microphone
 * is read through Java Sound, the machine's output through a parec child process, or both summed
 * by Mixer, and each path hands mono float blocks to onAudio. Each live capture runs a daemon
 * reader thread guarded by an AtomicBoolean. The returned Capture clears that flag before
 * releasing the line or process, so a read that ends because of stop never reports onEnded.
 * Recordings pass through a chain of decoders that write into scratch files under the media
 * directory, which also receives kept recordings.
 */
package app.cybetra.desktop

import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import app.cybetra.core.notes.AdpcmWav
import app.cybetra.core.notes.Capture
import app.cybetra.core.notes.CaptureError
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.NotesDevice
import app.cybetra.core.notes.PcmSource
import app.cybetra.core.notes.Resampler
import app.cybetra.core.notes.SPEECH_RATE
import app.cybetra.core.notes.resampleTo16k
import app.cybetra.desktop.reaction.Ffmpeg
import app.cybetra.platform.appDataDir
import app.cybetra.speech.PcmFile
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Meeting notes on the desktop: what is playing on the machine is read from the default monitor
 * through parec, and recordings are decoded with Java Sound, then ffmpeg, then (on macOS) afconvert.
 */
class DesktopNotes : NotesDevice {
    /**
     * Lowercased once and only checked for "mac" before trying afconvert.
     */
    private val os = System.getProperty("os.name").lowercase()
    /**
     * Created on construction; it holds both the scratch PCM files and the kept recordings.
     */
    private val mediaDir = File(appDataDir(), "media").apply { mkdirs() }

    /**
     * The search runs once, on first use by sources or speakers, and its result, null included, is
     * kept for the object's lifetime.
     */
    private val parec: String? by lazy { which("parec") }

    override val sources: List<NoteSource> get() = buildList {
        // Hearing what is playing needs parec; without it only the microphone is offered.
        if (parec != null) {
            add(NoteSource.Call)
            add(NoteSource.Screen)
        }
        add(NoteSource.Room)
    }

    override fun startHint(source: NoteSource): String =
        if (source == NoteSource.Room) "Opening the microphone…"
        else "Listening to what's playing on this computer…"

    /**
     * Runs on the IO dispatcher because opening lines and the 150 ms wait in speakers block.
     */
    override suspend fun startCapture(
        source: NoteSource,
        onAudio: (FloatArray) -> Unit,
        onEnded: () -> Unit,
    ): Capture = withContext(Dispatchers.IO) {
        when (source) {
            NoteSource.Room -> microphone(onAudio, onEnded)
            NoteSource.Screen -> speakers(onAudio, onEnded)
            // Microphone and speakers are summed into one mono stream.
            NoteSource.Call -> {
                val mix = Mixer(onAudio)
                // The microphone fills the mixer's left queue and the speakers its right, and
                // either side ending calls the same onEnded.
                val mic = microphone(mix::left, onEnded)
                val out = try {
                    speakers(mix::right, onEnded)
                } catch (e: CaptureError) {
                    // Stops the already running microphone so that a failed speaker start leaves
                    // no reader thread behind.
                    mic.stop()
                    throw e
                }
                Capture {
                    mic.stop()
                    out.stop()
                }
            }
            // File has no live capture here, so asking for it fails as Unsupported.
            NoteSource.File -> throw CaptureError(CaptureError.Reason.Unsupported)
        }
    }

    private fun microphone(onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture {
        // Rates are tried in order with 16 kHz first, and the first format a line accepts and
        // opens wins; any exception from getLine or open only moves on to the next rate.
        val (line, rate) = listOf(16_000f, 48_000f, 44_100f).firstNotNullOfOrNull { rate ->
            runCatching {
                val format = AudioFormat(rate, 16, 1, true, false)
                (AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, format)) as TargetDataLine)
                    .apply { open(format) }.let { it to rate.toInt() }
            }.getOrNull()
        } ?: throw CaptureError(
            CaptureError.Reason.Denied,
            "No microphone could be opened. Check that one is connected and allowed for Cybetra.",
        )
        line.start()
        val running = AtomicBoolean(true)
        thread(name = "cybetra-notes-mic", isDaemon = true) {
            // Holds 100 ms of 16-bit mono, for example 48000 / 10 * 2 = 9600 bytes, or 4800
            // samples.
            val buffer = ByteArray(rate / 10 * 2)
            while (running.get()) {
                val n = line.read(buffer, 0, buffer.size)
                if (n <= 0) {
                    // A closed line makes read return nothing, and onEnded fires only if stop was
                    // not the cause.
                    if (running.get()) onEnded()
                    break
                }
                onAudio(resampleTo16k(pcm16(buffer, n), rate))
            }
        }
        return Capture {
            // The flag is cleared before stop and close unblock the pending read, which keeps that
            // read from reporting onEnded.
            running.set(false)
            line.stop()
            line.close()
        }
    }

    private fun speakers(onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture {
        val tool = parec ?: throw CaptureError(CaptureError.Reason.Unsupported)
        // Asks for raw mono float32 little-endian at SPEECH_RATE from the default monitor source,
        // and discards stderr.
        val process = ProcessBuilder(
            tool,
            "--device=@DEFAULT_MONITOR@",
            "--format=float32le",
            "--rate=$SPEECH_RATE",
            "--channels=1",
            "--raw",
            "--latency-msec=100",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val running = AtomicBoolean(true)
        thread(name = "cybetra-notes-speakers", isDaemon = true) {
            val input = process.inputStream
            // Holds 100 ms of float32 samples, SPEECH_RATE * 4 / 10 bytes; at 16000 Hz that is
            // 6400 bytes, or 1600 samples.
            val buffer = ByteArray(SPEECH_RATE * 4 / 10)
            while (running.get()) {
                // readFully blocks until the buffer is full, so every block but the last is a
                // whole 100 ms, and the last is cut to whole floats.
                val n = readFully(input, buffer)
                if (n <= 0) {
                    if (running.get()) onEnded()
                    break
                }
                // parec is asked for float32le, so the samples are read little-endian.
                val floats = FloatArray(n / 4)
                ByteBuffer.wrap(buffer, 0, n).order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer().get(floats)
                onAudio(floats)
            }
        }
        // Give parec a moment; if it has already exited, there is nothing to listen to.
        Thread.sleep(150)
        if (!process.isAlive) {
            throw CaptureError(
                CaptureError.Reason.NoAudio,
                "Couldn't hear this computer's audio. Check the sound settings, or take notes from the microphone.",
            )
        }
        return Capture {
            running.set(false)
            // Destroying parec ends its output stream, and the reader then exits silently because
            // the flag is already false.
            process.destroy()
        }
    }

    /** Sums two mono streams sample by sample, holding what the faster side has run ahead by. */
    private class Mixer(private val out: (FloatArray) -> Unit) {
        /**
         * Hold samples that have arrived on one side but are not yet paired with the other.
         */
        private val left = ArrayDeque<Float>()
        private val right = ArrayDeque<Float>()

        fun left(block: FloatArray) = feed(left, block)
        fun right(block: FloatArray) = feed(right, block)

        /**
         * Both reader threads call in, so the lock guards the queues; out is also called under it,
         * which keeps onAudio calls from overlapping.
         */
        @Synchronized
        private fun feed(queue: ArrayDeque<Float>, block: FloatArray) {
            for (v in block) queue.addLast(v)
            // When one side is far ahead and the other is empty, the empty side gets as much
            // silence as the other holds.
            val lag = 8000
            // With left at 8001 samples and right empty, right gets 8001 zeros and all of left
            // goes out unmixed.
            if (left.size > lag && right.isEmpty()) repeat(left.size) { right.addLast(0f) }
            if (right.size > lag && left.isEmpty()) repeat(right.size) { left.addLast(0f) }

            val n = minOf(left.size, right.size)
            // Nothing is emitted until at least 800 pairs exist, which is 50 ms at 16 kHz.
            if (n < 800) return
            // Sums are clamped, so 0.7 + 0.6 gives 1.0.
            out(FloatArray(n) { (left.removeFirst() + right.removeFirst()).coerceIn(-1f, 1f) })
        }
    }

    override fun pickRecording(done: (path: String?, name: String?) -> Unit) {
        // The dialog runs on the Swing event thread, and done is called there too, with two nulls
        // when the user cancels.
        SwingUtilities.invokeLater {
            val dialog = FileDialog(null as Frame?, "Choose a recording", FileDialog.LOAD)
            dialog.filenameFilter = FilenameFilter { _, name ->
                name.substringAfterLast('.', "").lowercase() in AUDIO_EXTENSIONS
            }
            dialog.isVisible = true
            val file = dialog.files.firstOrNull()
            done(file?.absolutePath, file?.name)
        }
    }

    override suspend fun decode(path: String): PcmSource = withContext(Dispatchers.IO) {
        val file = File(path)
        // Each decoder returns null on failure, so the first that succeeds wins; if all three
        // fail, the exception names the file's extension.
        javaSound(file)
            ?: ffmpeg(file)
            ?: afconvert(file)
            ?: throw IllegalStateException("No decoder for ${file.extension}")
    }

    /**
     * createTempFile gives each decode its own uniquely named file inside mediaDir.
     */
    private fun scratch(): PcmFile.Writer = PcmFile.Writer(File.createTempFile("cybetra-notes", ".pcm", mediaDir))

    /** Decodes with Java Sound, which needs nothing installed. */
    private fun javaSound(file: File): PcmSource? = runCatching {
        AudioSystem.getAudioInputStream(file).use { source ->
            val format = AudioFormat(source.format.sampleRate, 16, 1, true, false)
            AudioSystem.getAudioInputStream(format, source).use { pcm ->
                val writer = scratch()
                // Brings each chunk from the source rate to the speech rate as it is pushed.
                val resampler = Resampler(format.sampleRate.toInt())
                val buffer = ByteArray(65_536)
                while (true) {
                    val n = readFully(pcm, buffer, even = true)
                    if (n <= 0) break
                    writer.write(resampler.push(pcm16(buffer, n)))
                }
                writer.finish()
            }
        }
    }.getOrNull()

    private fun ffmpeg(file: File): PcmSource? {
        // A configured ffmpeg path is used only when absolute, otherwise PATH is searched, and
        // with neither this decoder is skipped.
        val tool = Ffmpeg.path.takeIf { File(it).isAbsolute } ?: which("ffmpeg") ?: return null
        return runCatching {
            val process = ProcessBuilder(
                tool, "-v", "error", "-i", file.absolutePath,
                "-vn", "-ac", "1", "-ar", "$SPEECH_RATE", "-f", "s16le", "-",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val writer = scratch()
            val buffer = ByteArray(65_536)
            process.inputStream.use { input ->
                while (true) {
                    val n = readFully(input, buffer, even = true)
                    if (n <= 0) break
                    writer.write(pcm16(buffer, n))
                }
            }
            // All of stdout is read before waitFor, so ffmpeg cannot stall on a full pipe.
            val pcm = writer.finish()
            // Success needs both exit code 0 and at least one sample. Otherwise the written source
            // is closed and null is returned.
            if (process.waitFor() == 0 && pcm.size != 0) pcm else {
                pcm.close()
                null
            }
        }.getOrNull()
    }

    /** On macOS, converts with the bundled afconvert to a temporary WAV and reads that back. */
    private fun afconvert(file: File): PcmSource? {
        if (!os.contains("mac")) return null
        // The WAV goes to the system temp directory and is deleted in finally, after javaSound has
        // copied it into a scratch PCM file.
        val out = File.createTempFile("cybetra-notes", ".wav")
        return try {
            val process = ProcessBuilder(
                "/usr/bin/afconvert", "-f", "WAVE", "-d", "LEI16@16000", "-c", "1",
                file.absolutePath, out.absolutePath,
            ).redirectErrorStream(true).start()
            // Drains the merged output so afconvert cannot block on a full pipe before waitFor.
            process.inputStream.readAllBytes()
            if (process.waitFor() == 0) javaSound(out) else null
        } finally {
            out.delete()
        }
    }

    override fun keepRecording(audio: AdpcmWav): Attachment? = runCatching {
        val file = File(mediaDir, "notes-${System.currentTimeMillis()}.wav")
        // Any failure while creating or writing the file makes the method return null instead of
        // an attachment.
        file.outputStream().buffered().use { audio.writeTo(it::write) }
        Attachment(MediaKind.Audio, file.absolutePath, "audio/wav")
    }.getOrNull()

    private companion object {
        val AUDIO_EXTENSIONS = setOf(
            "mp3", "wav", "m4a", "aac", "ogg", "opus", "flac",
            "webm", "mp4", "mov", "m4v", "mkv", "aiff", "aif", "wma", "amr", "3gp", "caf",
        )

        fun pcm16(bytes: ByteArray, n: Int): FloatArray = FloatArray(n / 2) { i ->
            val v = (bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)
            v / 32768f
        }

        /**
         * Reads until the buffer is full or the stream stops. A pipe hands over whatever has
         * arrived rather than what was asked for.
         */
        fun readFully(input: InputStream, buffer: ByteArray, even: Boolean = false): Int {
            val unit = if (even) 2 else 4 // float32 frames for parec, sample pairs for WAV
            var total = 0
            while (total < buffer.size) {
                val n = input.read(buffer, total, buffer.size - total)
                // At end of stream a trailing partial unit is dropped, so 7 bytes with unit 4 give
                // 4. An empty read gives -1, and a lone odd byte gives 0, which callers also treat
                // as the end.
                if (n < 0) return if (total > 0) total - total % unit else -1
                total += n
            }
            return total
        }

        fun which(tool: String): String? {
            val path = System.getenv("PATH").orEmpty()
            // PATH entries come first and the fixed directories after them. Each directory is
            // tried with the bare name and with .exe, and the first executable file wins.
            val dirs = path.split(File.pathSeparator) +
                listOf("/usr/bin", "/usr/local/bin", "/opt/homebrew/bin", "/snap/bin")
            return dirs.flatMap { listOf(File(it, tool), File(it, "$tool.exe")) }
                .firstOrNull { it.canExecute() }?.absolutePath
        }
    }
}
