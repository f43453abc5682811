/*
 * Checks two parts of DesktopNotes: decoding a recording into 16 kHz mono samples, and the mixer a
 * call runs through. A one-second tone is written as a WAV and also converted to Ogg with an
 * ffmpeg process, so both decoding paths are exercised. The mixer is private, so it is reached
 * through reflection.
 */
package app.cybetra.desktop

import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.io.path.createTempDirectory
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DesktopNotesTest {
    private val dir = createTempDirectory("cybetra-decode").toFile()

    /** One second of a 440 Hz tone at 44.1 kHz, as Java Sound writes it. */
    private fun wav(): File {
        val rate = 44_100
        // Two bytes per sample, one channel, so 88,200 bytes for one second.
        val bytes = ByteArray(rate * 2)
        for (i in 0 until rate) {
            // An amplitude of 12,000 out of 32,767 peaks near 0.37 of full scale, well over the
            // 0.2 that the decode test looks for.
            val v = (sin(2 * Math.PI * 440 * i / rate) * 12_000).toInt()
            // Low byte then high byte, matching the signed little-endian format below.
            bytes[2 * i] = v.toByte(); bytes[2 * i + 1] = (v shr 8).toByte()
        }
        val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
        return File(dir, "tone.wav").also {
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, rate.toLong()), AudioFileFormat.Type.WAVE, it)
        }
    }

    @Test
    fun decodesRecordingsTo16kMonoThroughJavaSoundOrFfmpeg() = runBlocking {
        val notes = DesktopNotes()
        val wav = wav()
        // Java Sound reads the WAV; ffmpeg takes the Ogg, which Java Sound can't.
        val ogg = File(dir, "tone.ogg")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", wav.path, ogg.path).start().waitFor())
        for (file in listOf(wav, ogg)) {
            notes.decode(file.path).use { pcm ->
                assertTrue(abs(pcm.size - 16_000) < 400, "${file.name}: ${pcm.size} samples")
                // Reads 100 samples starting at the half-second mark, where the tone is steady.
                assertTrue(pcm.read(8_000, 100).any { abs(it) > 0.2f }, "${file.name} keeps the tone")
            }
        }
    }

    @Test
    fun aCallGoesOnWhenOneSideStopsDelivering() {
        // The mixer a call runs through, fed by the microphone alone once the speakers fall silent.
        val mixed = mutableListOf<Float>()
        // The mixer's one constructor takes the callback that receives each mixed block.
        val mixer = Class.forName("app.cybetra.desktop.DesktopNotes\$Mixer").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance({ block: FloatArray -> mixed += block.toList() })
        val mic = mixer.javaClass.getDeclaredMethod("left", FloatArray::class.java).apply { isAccessible = true }
        // Six blocks of 1,600 samples are 9,600 in all, every one of which must come out although
        // the other side never delivers.
        repeat(6) { mic.invoke(mixer, FloatArray(1_600) { 0.5f }) }
        assertEquals(9_600, mixed.size, "past half a second ahead, the silent side is filled")
        assertTrue(mixed.all { it == 0.5f }, "with silence")
    }
}
