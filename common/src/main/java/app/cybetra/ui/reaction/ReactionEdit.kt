package app.cybetra.ui.reaction

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import app.cybetra.core.reaction.CameraShape
import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionMix
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the editor makes of a take, kept in the take's edit.json: the [cut], the [mix], and
 * [inset] — whether the camera goes in the screen's corner where the screen recording lacks it.
 */
@Serializable
data class ReactionEdit(val cut: Reaction, val mix: ReactionMix = ReactionMix(), val inset: Boolean = true) {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun decode(text: String): ReactionEdit = json.decodeFromString(serializer(), text)
    }
}

/**
 * What the editor knows of the take. The strips are slow to make, so they start empty and the
 * window fills them in as they come: [screenThumb]/[cameraThumb] give a frame near a file time,
 * [voiceWave]/[soundWave] a level (0..1) at a file time, [length] the screen file's length.
 */
@Stable
class EditorFeeds(
    val aspect: Float,
    val hasCamera: Boolean,
    val hasMic: Boolean,
    val hasSound: Boolean,
    val cameraInScreen: Boolean,
    val shape: CameraShape,
    val screenLead: Long = 0,
    val cameraLead: Long = 0,
    val micLead: Long = 0,
    val soundLead: Long = 0,
    val gestures: String = "",
) {
    var length by mutableLongStateOf(0L)
    var screenThumb by mutableStateOf<((Long) -> ImageBitmap?)?>(null)
    var cameraThumb by mutableStateOf<((Long) -> ImageBitmap?)?>(null)
    var voiceWave by mutableStateOf<((Long) -> Float)?>(null)
    var soundWave by mutableStateOf<((Long) -> Float)?>(null)
}

/** Plays the cut as edited. Times are edited time in ms. */
interface EditorPreview {
    /** Played to the end and standing there. */
    val ended: Boolean

    /** A new cut; the picture stays at [at]. */
    fun setCut(cut: Reaction, at: Long)

    fun setMix(mix: ReactionMix)

    fun position(): Long

    fun seekTo(t: Long)

    fun play()

    fun pause()

    /** The editor is going away or out of sight: stop whatever plays. */
    fun sleep()
}

/**
 * Somewhere the finished video can go. [action] makes it, telling its progress through `busy`,
 * and returns a message for the user, or null when there is nothing to say.
 */
class ExportTarget(
    val title: String,
    val subtitle: String,
    val primary: Boolean,
    val action: suspend (edit: ReactionEdit, busy: (String) -> Unit) -> String?,
)

/** A sound file's loudness, one peak per [STEP] ms. */
class Waveform(private val peaks: FloatArray) {
    /** The level (0..1) at [t] ms into the file; silence outside it. */
    fun at(t: Long): Float = if (t < 0) 0f else peaks.getOrElse((t / STEP).toInt()) { 0f }

    companion object {
        const val STEP = 50L

        /**
         * Reads a 16-bit PCM WAV, as the recorder writes them. A file whose header wasn't finished
         * (a capture cut short) is read up to its end; anything else gives silence.
         */
        fun read(path: String): Waveform = runCatching {
            RandomAccessFile(File(path), "r").use { f ->
                val head = ByteArray(minOf(f.length(), 4096L).toInt()).also { f.readFully(it) }
                val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
                var pos = 12
                var channels = 1
                var rate = 48_000
                var bits = 16
                var data = -1
                // Walk the chunks to "fmt " and "data".
                while (pos + 8 <= head.size && data < 0) {
                    val id = String(head, pos, 4, Charsets.US_ASCII)
                    val size = b.getInt(pos + 4)
                    if (id == "fmt ") { channels = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22).toInt() }
                    if (id == "data") data = pos + 8 else if (size < 0) break else pos += 8 + size + (size and 1)
                }
                if (data < 0 || bits != 16) return@use Waveform(FloatArray(0))
                val frame = 2 * channels
                val perPeak = (rate * STEP / 1000).toInt() * frame
                val peaks = ArrayList<Float>()
                val buf = ByteArray(perPeak)
                f.seek(data.toLong())
                while (true) {
                    val n = f.read(buf)
                    if (n <= 0) break
                    val s = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    var peak = 0
                    while (s.hasRemaining()) peak = maxOf(peak, abs(s.get().toInt()))
                    peaks += peak / 32768f
                }
                Waveform(peaks.toFloatArray())
            }
        }.getOrElse { Waveform(FloatArray(0)) }
    }
}
