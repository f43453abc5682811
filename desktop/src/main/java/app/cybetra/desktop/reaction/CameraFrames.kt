package app.cybetra.desktop.reaction

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.skia.Image

/**
 * Live webcam frames for [CameraPreview] to draw inside the overlay.
 *
 * A second ffmpeg process mirrors the feed and streams it here as a series of JPEGs we decode
 * into `ImageBitmap`s for Compose.
 */
object CameraFrames {
    /** Latest full frame; null until the first JPEG decodes. */
    val frame = MutableStateFlow<ImageBitmap?>(null)

    /** The output arguments for the preview pipe, to be appended after any filters. Kept together
     *  with [read] because they describe the same format from opposite ends. */
    val previewOutput = listOf(
        "-c:v", "mjpeg", "-q:v", "6", "-f", "image2pipe", "pipe:1",
    )

    /** Preview frame rate and width; `-2` keeps the height even. */
    const val PREVIEW_FILTER = "fps=20,scale=360:-2"

    /**
     * Decodes a stream of back-to-back JPEGs on a daemon thread until EOF or a read error,
     * publishing each one to [frame]. [frame] is never reset here.
     *
     * Implicit MJPEG framing: there is no container to key off, so split on the encoding's own
     * boundaries — each image opens with FF D8 and closes with FF D9.
     */
    fun read(stream: InputStream): Thread = Thread {
        val input = BufferedInputStream(stream, 65536)
        val jpeg = ByteArrayOutputStream(65536)
        var previous = -1
        var inside = false
        while (true) {
            // A read error ends the loop just like EOF.
            val b = runCatching { input.read() }.getOrDefault(-1)
            if (b < 0) break
            if (previous == 0xFF && b == 0xD8) {
                jpeg.reset()
                jpeg.write(0xFF)
                inside = true
            }
            if (inside) jpeg.write(b)
            // Checked after the write so the closing 0xD9 is part of the buffer handed to the
            // decoder.
            if (inside && previous == 0xFF && b == 0xD9) {
                inside = false
                // An undecodable image is skipped and the previous frame stays shown.
                runCatching {
                    frame.value = Image.makeFromEncoded(jpeg.toByteArray()).toComposeImageBitmap()
                }
            }
            previous = b
        }
    }.apply {
        name = "cybetra-camera-frames"
        isDaemon = true
        start()
    }
}
