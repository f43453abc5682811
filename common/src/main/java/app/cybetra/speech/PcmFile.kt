/*
 * Keeps 16 kHz mono audio on disk as 16-bit samples. Writer turns float blocks into little-endian
 * shorts; finish closes it and hands the file back as a PcmFile, which reads ranges of samples as
 * floats and deletes the file when closed.
 */
package app.cybetra.speech

import app.cybetra.core.notes.PcmSource
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * Decoded audio (16 kHz mono) kept on disk as 16-bit little-endian samples, so an hour-long
 * recording need not sit in memory. It is scratch: closing it deletes the file.
 */
class PcmFile(private val file: File) : PcmSource {
    private val access by lazy { RandomAccessFile(file, "r") }

    override val size: Int get() = (file.length() / 2).toInt()

    override fun read(from: Int, count: Int): FloatArray {
        // Clipped to what the file holds: 100 samples asked from 950 of 1000 gives 50, and a start
        // past the end gives none.
        val n = count.coerceAtMost(size - from).coerceAtLeast(0)
        val bytes = ByteArray(n * 2)
        // One shared handle, so each seek and its read happen together under the handle's lock.
        synchronized(access) {
            access.seek(from * 2L)
            access.readFully(bytes)
        }
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return FloatArray(n) { shorts.get(it) / 32768f }
    }

    override fun close() {
        runCatching { access.close() }
        file.delete()
    }

    class Writer(private val file: File) {
        private val out = file.outputStream().buffered()

        fun write(samples: FloatArray) {
            val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            // Clamped to ±1 before scaling by 32767, so loud samples can't overflow a short and
            // wrap around.
            for (v in samples) bytes.putShort((v.coerceIn(-1f, 1f) * 32767).roundToInt().toShort())
            out.write(bytes.array())
        }

        fun finish(): PcmSource {
            // Closing flushes the buffered bytes before the file is opened for reading.
            out.close()
            return PcmFile(file)
        }
    }
}
