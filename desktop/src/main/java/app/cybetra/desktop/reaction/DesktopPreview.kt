package app.cybetra.desktop.reaction

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import app.cybetra.core.reaction.FfmpegCut
import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionMix
import app.cybetra.core.reaction.Segment
import app.cybetra.ui.reaction.EditorPreview

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.Locale

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Реальный [EditorPreview]: играет смонтированное видео через ffmpeg.
 * Экран, веб-камера, микрофон и добавленный звук — каждый своим процессом;
 * звук сводится по громкости из микша.
 *
 * Играя, ставит кадры по мере того, как до них доходит позиция. Стоим — берёт
 * один кадр на позиции.
 *
 * Синхронизация — по позиции, а не по расписанию.
 */
class DesktopPreview(private val feeds: FfmpegCut.Feeds) : EditorPreview {

    /** Текущий кадр экрана. */
    var screenFrame by mutableStateOf<ImageBitmap?>(null)
        private set

    /** Текущий кадр веб-камеры. */
    var cameraFrame by mutableStateOf<ImageBitmap?>(null)
        private set

    /**
     * SupervisorJob keeps one failed track from cancelling the whole scope. IO suits the blocking
     * pipe reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var cut = Reaction(emptyList())
    private var mix = ReactionMix()

    private var playJob: Job? = null
    private var stillJob: Job? = null
    private var playing = false

    /** С какого места и когда запущен проигрыш — для [position]. */
    @Volatile private var startedAt = 0L
    @Volatile private var startedFrom = 0L
    private var pausedAt = 0L

    /** Размеры кадров превью: экран — 640 по большей стороне, камера — 480. */
    private val screenSize = sizeOf(feeds.screen, 640)
    private val cameraSize = feeds.camera?.let { sizeOf(it, 480) }

    /** Доиграли до конца и стоим. */
    override val ended: Boolean
        get() = !playing && pausedAt >= cut.length && cut.length > 0

    override fun setCut(cut: Reaction, at: Long) {
        val was = this.cut
        this.cut = cut
        // Перезапуск, только если поменялись сами отрезки.
        val cutChanged = cut.segments.map { it.start to it.end } != was.segments.map { it.start to it.end }
        if (cutChanged) {
            if (playing) restart(at) else seekTo(at)
        }
    }

    /** Сменился микш посреди проигрывания — перестроить ffmpeg с того же места. */
    override fun setMix(mix: ReactionMix) {
        val changed = mix != this.mix
        this.mix = mix
        if (changed && playing) restart(position())
    }

    /**
     * Position comes from the clock. Starting from 5000 ms with 2.5 s elapsed gives 7500, capped
     * at the cut's length.
     */
    override fun position(): Long =
        if (playing) (startedFrom + (System.nanoTime() - startedAt) / 1_000_000).coerceAtMost(cut.length)
        else pausedAt

    override fun seekTo(t: Long) {
        pausedAt = t.coerceIn(0, cut.length)
        if (playing) restart(pausedAt) else showStill(pausedAt)
    }

    override fun play() {
        if (playing) return
        // С конца — играть сначала.
        if (pausedAt >= cut.length) pausedAt = 0
        playing = true
        restart(pausedAt)
    }

    override fun pause() {
        if (!playing) return
        // Read the position while playing is still true. Once playing is false, position() returns
        // the stale pausedAt.
        pausedAt = position()
        playing = false
        playJob?.cancel()
    }

    override fun sleep() = pause()

    fun release() {
        playing = false
        // After this the scope is cancelled and no new playback or still can start.
        scope.cancel()
    }

    // --- кадр на позиции — берём, даже когда стоим ---

    /** Статичный кадр на позиции во время паузы. */
    private fun showStill(t: Long) {
        stillJob?.cancel()
        stillJob = scope.launch {
            // Each call cancels the previous one. Only the last seek within 60 ms starts ffmpeg.
            delay(60) // между клацками не молотим ffmpeg
            // Clamped to length - 1 so a position at the very end still falls inside the last
            // segment. The second value is used as source time.
            val raw = cut.at(t.coerceAtMost((cut.length - 1).coerceAtLeast(0))) ?: return@launch
            val src = raw.second
            launch {
                // ffmpeg doesn't stop when a newer still cancels this one, so its frame is dropped.
                still(feeds.screen, src + feeds.screenLead, screenSize)
                    ?.let { if (isActive) screenFrame = it }
            }
            feeds.camera?.let { cam ->
                launch {
                    still(cam, src + feeds.cameraLead, cameraSize!!)
                        ?.let { if (isActive) cameraFrame = it }
                }
            }
        }
    }

    // --- проигрыш: ffmpeg, который от позиции и до конца ---

    private fun restart(t: Long) {
        playJob?.cancel()
        // Set before launching, because position() reads these from IO threads while the clip
        // waits on it.
        startedFrom = t
        startedAt = System.nanoTime()
        playJob = scope.launch {
            var from = t
            for (clip in cut.clips) {
                if (from < clip.to) {
                    val seg = cut.segments[clip.index]
                    // Only the first clip played starts mid-way. Later clips get from = previous
                    // clip.to, so the offset is 0 or clamped to 0.
                    val offset = (from - clip.from).coerceAtLeast(0)
                    playClip(seg, clip.from, offset)
                    from = clip.to
                    if (!isActive) return@launch
                }
            }
            // Reached only when every clip played without cancellation. This is what makes ended
            // true.
            pausedAt = cut.length
            playing = false
        }
    }

    /** Один отрезок: по ffmpeg на дорожку, кадры ставятся по позиции.
     *  [clipStart] — где отрезок лежит в смонтированном времени. */
    private suspend fun playClip(seg: Segment, clipStart: Long, offset: Long) {
        val len = seg.length - offset
        if (len <= 0) return

        val jobs = mutableListOf<Job>()
        // The tracks are children of the current job, so cancelling playJob also stops every track
        // and kills its ffmpeg.
        val tracks = CoroutineScope(coroutineContext)
        jobs += tracks.launch {
            frames(feeds.screen, seg.start + offset + feeds.screenLead, len, screenSize, clipStart + offset) { screenFrame = it }
        }
        feeds.camera?.let { cam ->
            jobs += tracks.launch {
                frames(cam, seg.start + offset + feeds.cameraLead, len, cameraSize!!, clipStart + offset) { cameraFrame = it }
            }
        }
        if (feeds.mic != null || feeds.sound != null) {
            jobs += tracks.launch { sound(seg.start + offset, len) }
        }
        // The clip ends by the clock, not by ffmpeg output running out: wait until the position
        // reaches the clip's end in edited time, then cancel whatever tracks are still running.
        while (coroutineContext.isActive && position() < clipStart + seg.length) delay(10)
        jobs.forEach { it.cancel() }
    }

    /** Кадры одной дорожки: читать как идёт, ставить когда пришёл их срок. */
    private suspend fun frames(file: String, from: Long, length: Long, size: Pair<Int, Int>, outputStart: Long, show: (ImageBitmap) -> Unit) {
        val (w, h) = size
        val p = ffmpeg("-ss", seconds(from), "-t", seconds(length), "-i", file, "-vf", "fps=$FPS,scale=$w:$h", "-f", "rawvideo", "-pix_fmt", "rgba", "-")
            ?: return
        try {
            val input = p.inputStream.let { if (it is BufferedInputStream) it else BufferedInputStream(it, w * h * 4) }.let(::DataInputStream)
            val buf = ByteArray(w * h * 4)
            var n = 0
            while (coroutineContext.isActive && readFully(input, buf)) {
                // Each frame's due time in edited time. At FPS 15, frame 3 is due at outputStart +
                // 200 ms.
                val dueAt = outputStart + n * 1000L / FPS
                val wait = dueAt - position()
                if (wait > 0) delay(wait)
                // Кадр, опоздавший больше чем на кадр, пропускаем.
                if (position() - dueAt < 1000L / FPS) show(bitmap(buf, w, h))
                n++
            }
        } finally {
            p.destroyForcibly()
        }
    }

    /** Звук — напрямую в колонки. */
    private suspend fun sound(from: Long, length: Long) {
        val args = mutableListOf<String>()
        val inputs = mutableListOf<String>()
        feeds.mic?.let {
            args += listOf("-ss", seconds(from + feeds.micLead), "-t", seconds(length), "-i", it)
            inputs += "volume=${mix.voice}"
        }
        feeds.sound?.let {
            args += listOf("-ss", seconds(from + feeds.soundLead), "-t", seconds(length), "-i", it)
            inputs += "volume=${mix.sound}"
        }

        // With mic and sound this gives
        // "[0:a]volume=v[a0];[1:a]volume=s[a1];[a0][a1]amix=inputs=2:normalize=0[out]".
        // normalize=0 keeps the mix volumes from being divided by the number of inputs.
        val graph = inputs.mapIndexed { i, vol -> "[$i:a]$vol[a$i]" }.joinToString(";") +
            ";" + inputs.indices.joinToString("") { "[a$it]" } +
            "amix=inputs=${inputs.size}:normalize=0[out]"
        args += listOf("-filter_complex", graph, "-map", "[out]", "-f", "s16le", "-ar", "48000", "-ac", "2", "-")

        val p = ffmpeg(*args.toTypedArray())
            ?: return

        val format = AudioFormat(48_000f, 16, 2, true, false)
        // Колонок не нашлось — ffmpeg больше не нужен.
        val out = runCatching { AudioSystem.getSourceDataLine(format).also { it.open(format, 48_000); it.start() } }.getOrNull()
        if (out == null) { p.destroyForcibly(); return }
        try {
            // 48000 Hz × 2 channels × 2 bytes × 0.05 s = 9600 bytes.
            val buf = ByteArray(9_600) // 50 мс
            while (coroutineContext.isActive) {
                val n = p.inputStream.read(buf)
                if (n <= 0) break
                // One stereo s16 frame is 4 bytes.
                out.write(buf, 0, n - n % 4) // обрезать до целого сэмпла
            }
            // Доиграть буфер, а не обрезать на полуслове.
            if (coroutineContext.isActive) out.drain()
        } finally {
            out.stop(); out.close(); p.destroyForcibly()
        }
    }

    private fun still(file: String, at: Long, size: Pair<Int, Int>): ImageBitmap? {
        val (w, h) = size
        val p = ffmpeg("-ss", seconds(at), "-i", file, "-frames:v", "1", "-vf", "scale=$w:$h", "-f", "rawvideo", "-pix_fmt", "rgba", "-")
            ?: return null
        return try {
            val buf = ByteArray(w * h * 4)
            if (readFully(DataInputStream(p.inputStream), buf)) bitmap(buf, w, h) else null
        } finally { p.destroyForcibly() }
    }

    companion object {
        const val FPS = 15

        fun ffmpeg(vararg args: String): Process? = runCatching {
            ProcessBuilder(listOf(Ffmpeg.path, "-hide_banner", "-loglevel", "error", "-nostdin") + args)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrNull()

        /**
         * Locale.ROOT always gives a dot, since ffmpeg rejects a comma. Example: 1500 → "1.500".
         * Negative values become "0.000".
         */
        fun seconds(ms: Long): String = "%.3f".format(Locale.ROOT, ms.coerceAtLeast(0) / 1000.0)

        fun readFully(input: InputStream, buf: ByteArray): Boolean {
            var got = 0
            while (got < buf.size) {
                val n = input.read(buf, got, buf.size - got)
                // The stream ended before the buffer filled, so a partial frame is never shown.
                if (n < 0) return false
                got += n
            }
            return true
        }

        /** ffmpeg отдаёт rgba без домножения на альфу — отсюда `UNPREMUL`. */
        fun bitmap(rgba: ByteArray, w: Int, h: Int): ImageBitmap {
            val bmp = Bitmap()
            bmp.allocPixels(ImageInfo.makeN32(w, h, ColorAlphaType.UNPREMUL).withColorType(ColorType.RGBA_8888))
            bmp.installPixels(rgba)
            return bmp.asComposeImageBitmap()
        }

        /** Размер с целевой длиной большей стороны, чётный и не меньше 2.
         *  Не удалось узнать размер файла — считаем его 1920×1080. */
        fun sizeOf(file: String, target: Int): Pair<Int, Int> {
            val src = runCatching {
                val p = ProcessBuilder(Ffmpeg.path, "-hide_banner", "-i", file).redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader().readText()
                p.waitFor()
                // Takes the first WxH after "Video:", with 2 to 5 digits per side.
                Regex("""Video:.*?(\d{2,5})x(\d{2,5})""").find(out)?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
            }.getOrNull() ?: (1920 to 1080)
            val (w, h) = src
            // 1920×1080 with target 640 gives k = 1/3, so 640×360. Odd sizes are rounded down to
            // even.
            val k = target.toDouble() / maxOf(w, h)
            fun even(v: Double) = (v.toInt() / 2) * 2
            return even(w * k).coerceAtLeast(2) to even(h * k).coerceAtLeast(2)
        }

        /** Миниатюры всего файла: по времени в мс отдаёт ближайший кадр. */
        fun thumbnails(file: String): (Long) -> ImageBitmap? {
            val (w, h) = sizeOf(file, 96)
            val length = duration(file)
            // Около сорока кадров на файл, но не чаще кадра в секунду.
            val step = maxOf(1_000L, length / 40)

            val p = ffmpeg("-i", file, "-vf", "fps=1000/$step,scale=$w:$h", "-f", "rawvideo", "-pix_fmt", "rgba", "-")
                ?: return { null }
            val frames = mutableListOf<ImageBitmap>()
            try {
                val input = p.inputStream.let { if (it is BufferedInputStream) it else BufferedInputStream(it, w * h * 4) }.let(::DataInputStream)
                // Never more than 200 frames, whatever the step.
                while (frames.size < 200) {
                    val buf = ByteArray(w * h * 4)
                    if (!readFully(input, buf)) break
                    frames += bitmap(buf, w, h)
                }
            } finally { p.destroyForcibly() }
            if (frames.isEmpty()) return { null }
            // A time past the last frame maps to the last frame, and a negative time maps to the
            // first.
            return { t -> frames[(t / step).toInt().coerceIn(0, frames.size - 1)] }
        }

        /** Длина по заголовку, без декодирования. */
        fun lengthOf(file: String): Long = duration(file)

        /** Длительность из строки `Duration:` вывода ffmpeg; не вышло — минута. */
        private fun duration(file: String): Long {
            val ms = runCatching {
                val p = ProcessBuilder(Ffmpeg.path, "-hide_banner", "-i", file).redirectErrorStream(true).start()
                val text = p.inputStream.bufferedReader().readText()
                p.waitFor()
                Regex("""Duration: (\d+):(\d+):(\d+)\.(\d+)""").find(text)?.destructured?.let { (h, m, s, f) ->
                    (((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000) + f.padEnd(3, '0').take(3).toLong()
                }
            }.getOrNull()
            return ms ?: 60_000
        }
    }
}
