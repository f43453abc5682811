/*
 * Prepares captured audio for the notes pipeline. Resampler brings any input rate to 16 kHz. rms
 * and level measure loudness. AdpcmWav keeps a compressed copy that can be written out as a WAV
 * file. Segmenter cuts the 16 kHz stream into utterances for recognition. Resampler, AdpcmWav and
 * Segmenter each carry state from one push to the next, so each instance must get the blocks of a
 * single stream, in order.
 */
package app.cybetra.core.notes

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Every model here takes 16 kHz mono. */
const val SPEECH_RATE = 16_000

/**
 * Brings a stream at [rate] to 16 kHz by linear interpolation, carrying its place and the last
 * sample from block to block so the joins between blocks don't click.
 */
class Resampler(private val rate: Int) {
    /**
     * Input samples per output sample: 48 kHz gives 3.0 and 8 kHz gives 0.5.
     */
    private val step = rate.toDouble() / SPEECH_RATE
    /** Where the next output sample falls, counted from the carried sample (or the block's start). */
    private var pos = 0.0
    /**
     * The previous block's final input sample, put in front of the next block so interpolation can
     * span the join; null before the first block.
     */
    private var last: Float? = null

    fun push(block: FloatArray): FloatArray {
        // A block already at 16 kHz, or an empty one, passes through and leaves pos and last
        // unchanged.
        if (rate == SPEECH_RATE || block.isEmpty()) return block
        val input = last?.let { floatArrayOf(it) + block } ?: block
        val end = input.size - 1
        // Counts the positions pos, pos+step, … that fall at or before the last index; 1e-9 keeps
        // float error from losing the last one. At 48 kHz, a first block of 480 samples with pos 0
        // gives end 479 and count floor(479/3)+1 = 160.
        val count = if (pos > end) 0 else floor((end - pos) / step + 1e-9).toInt() + 1
        val out = FloatArray(count) { k ->
            val at = pos + k * step
            val i = at.toInt()
            // At the last index the neighbour clamps to the same sample, so the result is that
            // sample.
            val next = input[minOf(i + 1, end)]
            (input[i] + (next - input[i]) * (at - i)).toFloat()
        }
        // Re-bases pos so that index 0 of the next input is this block's last sample. In the
        // example, pos = 160*3 - 479 = 1, which lands on the next block's first new sample.
        pos += count * step - end
        last = input[end]
        return out
    }
}

/** One block at [rate] brought to 16 kHz, for sources whose blocks each stand alone. */
fun resampleTo16k(samples: FloatArray, rate: Int): FloatArray = Resampler(rate).push(samples)

/**
 * Root mean square over [from, to); an empty range gives 0.0 rather than dividing by zero.
 */
internal fun rms(samples: FloatArray, from: Int = 0, to: Int = samples.size): Double {
    if (to <= from) return 0.0
    var sum = 0.0
    for (i in from until to) sum += samples[i] * samples[i]
    return sqrt(sum / (to - from))
}

/** Loudness for a meter: -50 dBFS and below is 0, -10 dBFS and above is 1. */
internal fun level(samples: FloatArray): Float =
    ((20 * log10(rms(samples).coerceAtLeast(1e-6)) + 50) / 40).toFloat().coerceIn(0f, 1f)

/**
 * Audio to keep, encoded as it comes in as IMA ADPCM (4 bits a sample, a quarter of 16-bit PCM),
 * so an hour of notes holds about 29 MB in memory; [writeTo] writes it as a WAV file.
 */
class AdpcmWav(val rate: Int = SPEECH_RATE) {
    // Encoded full blocks, BLOCK_BYTES each; it only grows for the life of the object.
    private val data = ByteArrayOutputStream()
    // Samples waiting for a full block; filled counts them, and index is the step index the next
    // block's header starts from.
    private val block = ShortArray(BLOCK_SAMPLES)
    private var filled = 0
    private var index = 0

    /** Samples taken in. */
    var samples = 0L
        private set

    // push and writeTo share this object's lock, so a write sees a consistent block and index
    // while capture keeps pushing.
    @Synchronized
    fun push(pcm: FloatArray) {
        for (v in pcm) {
            // Clips to ±1, then scales to 16-bit: 1.0 becomes 32767 and -1.0 becomes -32767.
            block[filled++] = (v.coerceIn(-1f, 1f) * 32767).roundToInt().toShort()
            samples++
            if (filled == BLOCK_SAMPLES) {
                // Each full block of 505 samples becomes 256 bytes.
                index = encode(block, index, data)
                filled = 0
            }
        }
    }

    @Synchronized
    fun writeTo(write: (ByteArray) -> Unit) {
        // The last block is filled out with its last sample; the fact chunk holds the true length.
        val tail = ByteArrayOutputStream()
        // The padded tail goes to its own buffer, so data, filled and index are untouched and
        // pushing can go on after a write.
        if (filled > 0) encode(ShortArray(BLOCK_SAMPLES) { block[minOf(it, filled - 1)] }, index, tail)
        val size = data.size() + tail.size()
        // 60 bytes: RIFF header 12, fmt chunk 8+20, fact chunk 8+4, data chunk header 8; the RIFF
        // size is everything after its first 8 bytes, 52 + size.
        val header = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(52 + size).put("WAVE".toByteArray())
        // WAVE format 0x11 (IMA ADPCM), one channel, then the byte rate: at 16 kHz, 16000*256/505
        // gives 8110. After that come block align 256, 4 bits a sample, 2 extra bytes, and 505
        // samples a block.
        header.put("fmt ".toByteArray()).putInt(20).putShort(0x11).putShort(1).putInt(rate)
            .putInt(rate * BLOCK_BYTES / BLOCK_SAMPLES).putShort(BLOCK_BYTES.toShort()).putShort(4)
            .putShort(2).putShort(BLOCK_SAMPLES.toShort())
        header.put("fact".toByteArray()).putInt(4).putInt(samples.toInt())
        header.put("data".toByteArray()).putInt(size)
        write(header.array())
        write(data.toByteArray())
        write(tail.toByteArray())
    }

    companion object {
        const val BLOCK_BYTES = 256
        /** A block holds its first sample whole, then two samples a byte. */
        const val BLOCK_SAMPLES = (BLOCK_BYTES - 4) * 2 + 1

        /**
         * Quantizer step sizes indexed by the step index; their 89 entries bound the index to
         * 0..88.
         */
        internal val STEPS = intArrayOf(
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
            73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
            449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
        )
        /**
         * Moves the step index by a nibble's three magnitude bits: codes 0–3 lower it by one, and
         * higher codes raise it.
         */
        internal val INDEX_MOVES = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

        /** Encodes one full block into [out]; returns the step index the next block starts at. */
        private fun encode(pcm: ShortArray, startIndex: Int, out: ByteArrayOutputStream): Int {
            // Block header, 4 bytes: the first sample as 16-bit little-endian, the starting step
            // index, then a zero byte.
            var predictor = pcm[0].toInt()
            var index = startIndex
            out.write(predictor and 0xff)
            out.write(predictor shr 8 and 0xff)
            out.write(index)
            out.write(0)
            var low = -1
            for (i in 1 until BLOCK_SAMPLES) {
                // Each sample becomes a sign bit (8) and three magnitude bits. Delta builds up
                // what a decoder will rebuild from them. With step 7 and diff 10, bit 4 is set
                // (diff 3, delta 0+7); at step 3, bit 2 is set (diff 0, delta 10). The nibble is
                // 6, and the index rises by 6.
                var diff = pcm[i] - predictor
                var nibble = if (diff < 0) 8 else 0
                if (diff < 0) diff = -diff
                var step = STEPS[index]
                var delta = step shr 3
                for (bit in intArrayOf(4, 2, 1)) {
                    if (diff >= step) {
                        nibble = nibble or bit
                        diff -= step
                        delta += step
                    }
                    step = step shr 1
                }
                // The predictor follows the quantized delta, not the true sample, so it stays
                // equal to what a decoder computes.
                predictor = (if (nibble and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
                index = (index + INDEX_MOVES[nibble and 7]).coerceIn(0, STEPS.size - 1)
                // Two nibbles a byte with the earlier sample in the low half: 504 nibbles fill 252
                // bytes after the 4-byte header.
                if (low < 0) low = nibble else {
                    out.write(low or (nibble shl 4))
                    low = -1
                }
            }
            return index
        }
    }
}

/** A stretch of voice, [start] seconds into the audio. */
internal class Utterance(val start: Double, val samples: FloatArray) {
    val end get() = start + samples.size.toDouble() / SPEECH_RATE
}

/**
 * Cuts 16 kHz audio into utterances for the notes model: one starts at the first voiced 30 ms
 * frame and ends after [pause] seconds of silence, or at [longest] seconds (Whisper reads at most
 * 30 s at once). Utterances with under [least] seconds of voice are dropped as noise.
 */
internal class Segmenter(
    private val pause: Double = 0.8,
    private val longest: Double = 25.0,
    private val least: Double = 0.2,
) {
    /**
     * Samples passed through frame so far; it gives an utterance's start as a sample count.
     */
    private var heard = 0L
    /**
     * Under one frame of samples left over from the last push.
     */
    private var partial = FloatArray(0)
    /**
     * Null while no utterance is open.
     */
    private var frames: MutableList<FloatArray>? = null
    private var start = 0L
    /**
     * silent counts the trailing quiet frames of the open utterance; voiced counts all its loud
     * frames.
     */
    private var silent = 0
    private var voiced = 0

    fun push(block: FloatArray): List<Utterance> {
        val input = partial + block
        val out = mutableListOf<Utterance>()
        var at = 0
        // Frames are 480 samples, 30 ms at 16 kHz.
        while (input.size - at >= FRAME) {
            frame(input.copyOfRange(at, at + FRAME))?.let(out::add)
            at += FRAME
        }
        partial = input.copyOfRange(at, input.size)
        return out
    }

    /** The utterance still open when the audio ends, with the audio's last part frame. */
    fun flush(): Utterance? = frames?.let {
        // The leftover piece is kept only when the utterance ended on voice; after quiet frames it
        // would be trimmed anyway.
        if (silent == 0) it += partial
        partial = FloatArray(0)
        close()
    }

    private fun frame(f: FloatArray): Utterance? {
        val loud = rms(f) > LEVEL
        val current = frames
        heard += FRAME
        if (current == null) {
            if (!loud) return null
            frames = mutableListOf(f)
            // The sample index of this frame's first sample.
            start = heard - FRAME
            silent = 0
            voiced = 1
            return null
        }
        current += f
        if (loud) voiced++
        silent = if (loud) 0 else silent + 1
        return when {
            // With the defaults, 0.8 s is 12800 samples, which takes 27 quiet frames; 25 s is
            // 400000 samples, which takes 834 frames.
            silent * FRAME >= pause * SPEECH_RATE -> close()
            current.size * FRAME >= longest * SPEECH_RATE -> close()
            else -> null
        }
    }

    private fun close(): Utterance? {
        // Trims trailing quiet frames, also when closing at the longest length.
        val kept = frames!!.dropLast(silent)
        frames = null
        // 0.2 s is 3200 samples, which needs 7 loud frames (6*480 is 2880). Shorter utterances are
        // dropped after frames is already reset.
        if (voiced * FRAME < least * SPEECH_RATE) return null
        val samples = FloatArray(kept.sumOf { it.size })
        kept.fold(0) { at, f -> f.copyInto(samples, at).let { at + f.size } }
        return Utterance(start.toDouble() / SPEECH_RATE, samples)
    }

    private companion object {
        const val FRAME = 480
        const val LEVEL = 0.01 // RMS, about -40 dBFS
    }
}
