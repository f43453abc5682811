/*
 * Checks the audio rules behind notes: resampling to 16 kHz, the ADPCM WAV writer, cutting speech
 * into segments at pauses, joining recognised words and preselecting a source. The test audio is
 * sine tones built by voice and quiet. A local IMA ADPCM decoder reads the written WAV the way a
 * player would, so the round trip can be measured as an RMS error.
 */
package app.cybetra.core.notes

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AudioRulesTest {
    @Test
    fun `resampling to 16 kHz keeps length and shape across block joins`() {
        for (rate in listOf(48_000, 44_100)) {
            val r = Resampler(rate)
            // Blocks of rate/10 + 7 samples (4807 at 48 kHz) don't divide the input evenly, so
            // block joins fall at odd positions. The outputs of every push are concatenated and
            // must still total 16,000 samples, give or take one.
            val out = voice(1.0, rate, 440.0).blocks(rate / 10 + 7).map(r::push).reduce(FloatArray::plus)
            assertTrue(abs(out.size - 16_000) <= 1, "$rate gave ${out.size}")
            // The reference is the same 440 Hz tone at amplitude 0.3, sampled at 16 kHz, so any
            // phase slip at a join shows up as the worst sample error.
            val worst = out.indices.maxOf { abs(out[it] - 0.3 * sin(2 * PI * 440 * it / 16_000)) }
            assertTrue(worst < 0.01, "$rate off by $worst")
        }
        val same = voice(0.1)
        // At the speech rate, resampleTo16k must return the very same array, which is checked by
        // identity.
        assertTrue(resampleTo16k(same, SPEECH_RATE) === same)
    }

    @Test
    fun `ADPCM WAV decodes back to what went in`() {
        val wav = AdpcmWav()
        val input = voice(1.3, hz = 440.0)
        // Pushing in 1000-sample chunks makes the encoder carry its state across pushes.
        input.toList().chunked(1000).forEach { wav.push(it.toFloatArray()) }
        val bytes = ByteArrayOutputStream().also { out -> wav.writeTo(out::write) }.toByteArray()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size field counts every byte after its own 8-byte header.
        assertEquals(bytes.size - 8, b.getInt(4))
        // The format tag at offset 20 must be 0x11, the IMA ADPCM tag.
        assertEquals(0x11, b.getShort(20).toInt())
        // Offset 48 is read as the total sample count. It must equal the samples pushed, not a
        // count rounded up to whole blocks.
        assertEquals(input.size, b.getInt(48))
        val back = decode(bytes)
        assertEquals(input.size, back.size)
        // This is the RMS error in full-scale units: decoded shorts are divided by 32768 to
        // compare them with the float input.
        val err = sqrt(input.indices.sumOf { ((back[it] / 32768.0) - input[it]).let { d -> d * d } } / input.size)
        // The tone's RMS is 0.3/√2 ≈ 0.212, so the error must stay under 5% of the signal, about
        // 0.0106.
        assertTrue(err < 0.3 / sqrt(2.0) * 0.05, "error $err")
    }

    /** IMA ADPCM as a player reads it. */
    private fun decode(bytes: ByteArray): ShortArray {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Block align is the byte size of each ADPCM block, read from offset 32. Each block begins
        // with a 4-byte header.
        val align = b.getShort(32).toInt()
        val out = ShortArray(b.getInt(48))
        var n = 0
        // Audio data is taken to start at byte 60, right after the data chunk header.
        var at = 60
        while (n < out.size) {
            // Each block header gives a 16-bit predictor and a step index. The predictor is itself
            // the block's first sample.
            var predictor = b.getShort(at).toInt()
            var index = bytes[at + 2].toInt()
            out[n++] = predictor.toShort()
            // Bytes 4 to align-1 each hold two 4-bit codes, low nibble first, so every byte yields
            // two samples.
            for (i in 4 until align) for (nibble in (bytes[at + i].toInt() and 0xff).let { listOf(it and 15, it shr 4) }) {
                // Once out is full, every remaining nibble breaks out, so any padding at the end
                // of the last block is never decoded.
                if (n == out.size) break
                val step = AdpcmWav.STEPS[index]
                // The magnitude is step/8, plus step, step/2 and step/4 for nibble bits 2, 1 and
                // 0. For example, step 16 with nibble 5 gives 2 + 16 + 4 = 22.
                val delta = (step shr 3) + (if (nibble and 4 != 0) step else 0) +
                    (if (nibble and 2 != 0) step shr 1 else 0) + (if (nibble and 1 != 0) step shr 2 else 0)
                // Bit 3 is the sign, and the result is clamped to the 16-bit range.
                predictor = (if (nibble and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
                // The step index moves by the table entry for the nibble's low three bits and is
                // kept within 0..88.
                index = (index + AdpcmWav.INDEX_MOVES[nibble and 7]).coerceIn(0, 88)
                out[n++] = predictor.toShort()
            }
            at += align
        }
        return out
    }

    @Test
    fun `segmenting cuts at pauses, drops blips and splits long speech`() {
        val cut = Segmenter()
        // The sequence is 1 s voice, 1.5 s pause, a 0.1 s blip at 2.5 s, 1 s pause, 1 s voice
        // starting at 3.6 s, and 0.3 s pause.
        val audio = voice(1.0) + quiet(1.5) + voice(0.1) + quiet(1.0) + voice(1.0) + quiet(0.3)
        // Segments come out of push as pauses close them. Flush returns the one still open at the
        // end, or null.
        val found = audio.blocks(1600).flatMap(cut::push) + listOfNotNull(cut.flush())
        // The 0.1 s blip is dropped, so only the starts 0.0 and 3.6 remain, rounded to tenths.
        assertEquals(listOf(0.0, 3.6), found.map { Math.round(it.start * 10) / 10.0 })
        assertTrue(abs(found[0].end - 1.0) < 0.05)

        val long = Segmenter(longest = 1.0)
        // Unbroken voice longer than the 1 s limit is split: 34 frames of 30 ms give 1.02 s twice,
        // leaving 2.5 − 2.04 = 0.46 s.
        val parts = long.push(voice(2.5)) + listOfNotNull(long.flush())
        // Cut at whole 30 ms frames.
        assertEquals(listOf(1.02, 1.02, 0.46), parts.map { Math.round((it.end - it.start) * 100) / 100.0 })
    }

    @Test
    fun `words join with one space and the likely source is picked from what is offered`() {
        // An empty first part adds no space, spaces on both sides collapse to one, and a blank
        // second part adds nothing.
        assertEquals("Hi", joinWords("", "Hi"))
        assertEquals("Note: hi there.", joinWords("Note:", "hi there."))
        assertEquals("Note hi", joinWords("Note ", " hi"))
        assertEquals("Note", joinWords("Note", " "))

        val all = NoteSource.entries
        // The last-used source wins when it is offered. With no last source, BUBBLE_DEFAULT yields
        // Call.
        assertEquals(NoteSource.Screen, NotesChoices.preselected(all, NoteSource.Screen, NotesChoices.BUBBLE_DEFAULT))
        assertEquals(NoteSource.Call, NotesChoices.preselected(all, null, NotesChoices.BUBBLE_DEFAULT))
        // Neither the last source nor the default can be heard here: the first offered.
        val micOnly = listOf(NoteSource.Room, NoteSource.File)
        assertEquals(NoteSource.Room, NotesChoices.preselected(micOnly, NoteSource.Screen, NotesChoices.BUBBLE_DEFAULT))
    }
}
