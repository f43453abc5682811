/*
 * Captures one display to a temporary PNG in the media folder through the platform's path, checks
 * and decodes it, deletes the PNG, and hands the image to save, which writes a downscaled RGB JPEG
 * and returns it as the attachment. keep sends an already-decoded picture through the same save
 * step, and thumbnail only reads images and writes nothing. The rectangle from screenAt is what
 * take expects. The platform flags are read once when the object is first used, and mediaDir
 * creates its folder on every access.
 */
package app.cybetra.desktop

import app.cybetra.core.Area
import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import app.cybetra.platform.appDataDir
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Robot
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Native screenshots turned into image [Attachment]s.
 *
 * Capture strategy per platform:
 *  - macOS: `screencapture -R` for the selected display.
 *  - Wayland: the desktop's own screenshot tool (gnome-screenshot, else
 *    spectacle, else grim), cropped to the selected display.
 *  - Otherwise: [Robot.createMultiResolutionScreenCapture].
 */
object BubbleScreenshot {

    /**
     * A missing property becomes an empty string, so every contains check on it is simply false.
     */
    private val osName = (System.getProperty("os.name") ?: "").lowercase()
    /**
     * Kotlin's nullable equals returns false when the variable is unset, and the comparison
     * ignores case.
     */
    private val wayland = System.getenv("XDG_SESSION_TYPE").equals("wayland", true)

    /**
     * Because this is a getter, mkdirs runs again on each use and recreates a deleted folder. A
     * failed mkdirs is ignored and shows up later as a failed write.
     */
    private val mediaDir: File get() = File(appDataDir(), "media").apply { mkdirs() }

    /** User-facing advice when [take] comes back empty, for the current platform. */
    val problem: String get() = when {
        // The branch order matches take, so the advice names the capture path that was actually
        // used.
        osName.contains("mac") ->
            "Couldn't take the screenshot. Allow Cybetra in System Settings → " +
                "Privacy & Security → Screen Recording, then try again."
        wayland ->
            "Couldn't take the screenshot. Install gnome-screenshot (or grim), then try again."
        else -> "Couldn't take the screenshot. Try again."
    }

    /** The monitor under ([x], [y]), or the default monitor if none contains it. */
    fun screenAt(x: Int, y: Int): Rectangle {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // Bounds are in virtual-desktop coordinates. When monitors overlap, the first device in
        // enumeration order wins.
        val bounds = env.screenDevices.map { it.defaultConfiguration.bounds }
        return bounds.firstOrNull { it.contains(x, y) }
            ?: env.defaultScreenDevice.defaultConfiguration.bounds
    }

    /** A full screenshot of [screen] as an [Attachment]; null if the capture failed. */
    fun take(screen: Rectangle): Attachment? {
        val captured = File(mediaDir, "screenshot-${System.nanoTime()}.png")
        // Any exception from a capture path, such as a missing command or Robot failing to start,
        // counts as a failed capture.
        val succeeded = try {
            when {
                osName.contains("mac") -> run(
                    "screencapture", "-x", "-R",
                    "${screen.x},${screen.y},${screen.width},${screen.height}",
                    captured.path,
                )
                wayland -> waylandShot(screen, captured)
                else -> robotShot(screen, captured)
            }
        } catch (_: Throwable) {
            false
        }
        // Outputs under 1 KiB are treated as failed captures.
        val picture: BufferedImage? = if (!succeeded || !captured.isFile || captured.length() < 1024) null
        else try {
            // ImageIO.read returns null for an unrecognised format, and take then returns null
            // too.
            ImageIO.read(captured)
        } catch (_: Throwable) {
            null
        }
        // The temporary PNG is deleted on both success and failure, so only the JPEG written by
        // save remains.
        captured.delete()
        return picture?.let(::save)
    }

    /** Crops an already-taken [picture] to [area]. */
    fun keep(picture: BufferedImage, area: Area): Attachment? {
        // The x, y, w and h from area go straight to getSubimage, which throws if they fall
        // outside the picture. Nothing here catches that, so the exception reaches the caller.
        val (x, y, w, h) = area.pixels(picture.width, picture.height)
        return save(picture.getSubimage(x, y, w, h))
    }

    /**
     * A small preview of the image at [path], read with source subsampling so
     * that its longest edge is reduced towards [edge].
     */
    fun thumbnail(path: String, edge: Int = THUMB_EDGE): BufferedImage? = try {
        ImageIO.createImageInputStream(File(path)).use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
            try {
                reader.setInput(input)
                // For example, a 4000×3000 image with edge 480 gives step 8, which reads every 8th
                // pixel into 500×375. Images at most edge long use step 1 and are read at full
                // size.
                val step = (maxOf(reader.getWidth(0), reader.getHeight(0)) / edge).coerceAtLeast(1)
                val param = reader.defaultReadParam.apply { setSourceSubsampling(step, step, 0, 0) }
                reader.read(0, param)
            } finally {
                // The reader is disposed while use still holds the stream open, and the stream
                // closes afterwards.
                reader.dispose()
            }
        }
    } catch (_: Throwable) {
        null
    }

    private const val THUMB_EDGE = 480

    private const val MAX_EDGE = 2560
    private const val JPEG_QUALITY = 0.9f

    /** Downscales the longest edge to at most MAX_EDGE and writes an RGB JPEG to the media folder. */
    private fun save(picture: BufferedImage): Attachment? {
        // For example, 5120×2880 gives scale 0.5 and a 2560×1440 result. Anything already within
        // MAX_EDGE keeps its size.
        val scale = minOf(1.0, MAX_EDGE.toDouble() / maxOf(picture.width, picture.height))
        val w = (picture.width * scale).toInt().coerceAtLeast(1)
        val h = (picture.height * scale).toInt().coerceAtLeast(1)
        // The new RGB buffer starts black, so any transparent pixels come out black in the JPEG.
        val scaled = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).also {
            val g = it.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(picture, 0, 0, w, h, null)
            g.dispose()
        }
        val out = File(mediaDir, "screenshot-${System.nanoTime()}.jpg")
        val written = try {
            // If no JPEG writer exists, next() throws, and the catch below turns that into false.
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            try {
                ImageIO.createImageOutputStream(out).use { stream ->
                    writer.output = stream
                    val param = writer.defaultWriteParam
                    // Explicit mode must be set first, because setting compressionQuality without
                    // it throws.
                    param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                    param.compressionQuality = JPEG_QUALITY
                    writer.write(null, IIOImage(scaled, null, null), param)
                }
            } finally {
                writer.dispose()
            }
            true
        } catch (_: Throwable) {
            false
        }
        if (!written) {
            // The partially written file is removed, so a failed save leaves nothing behind.
            out.delete()
            return null
        }
        return Attachment(MediaKind.Image, out.absolutePath, "image/jpeg")
    }

    private fun robotShot(screen: Rectangle, out: File): Boolean {
        val shot = Robot().createMultiResolutionScreenCapture(screen)
        // The variant with the largest area is kept, which on HiDPI screens is the physical-pixel
        // image rather than the logical-size one.
        val best = shot.resolutionVariants.maxByOrNull { it.getWidth(null) * it.getHeight(null) }
            ?: return false
        // Variants that are not BufferedImages are copied into an RGB buffer so ImageIO can write
        // them.
        val image = best as? BufferedImage ?: BufferedImage(
            best.getWidth(null), best.getHeight(null), BufferedImage.TYPE_INT_RGB,
        ).also {
            val g = it.createGraphics()
            g.drawImage(best, 0, 0, null)
            g.dispose()
        }
        return ImageIO.write(image, "png", out)
    }

    private fun waylandShot(screen: Rectangle, out: File): Boolean {
        val shooters = listOf(
            listOf("gnome-screenshot", "-f", out.path),
            listOf("spectacle", "-b", "-n", "-f", "-o", out.path),
            listOf("grim", out.path),
        )
        // The first tool that exits with 0 and leaves a non-empty file stops the search. A tool
        // that fails or throws, such as one that is not installed, passes the search on to the
        // next tool.
        val captured = shooters.any { cmd ->
            try {
                run(*cmd.toTypedArray()) && out.isFile && out.length() > 0
            } catch (_: Throwable) {
                false
            }
        }
        if (!captured) return false
        val all = ImageIO.read(out) ?: return false
        val desktop = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .map { it.defaultConfiguration.bounds }
            .reduce(Rectangle::union)
        // A zero-width desktop would divide by zero, and a screen equal to the whole desktop needs
        // no crop, so in both cases the uncropped file is kept.
        if (desktop.width <= 0 || desktop == screen) return true
        // The tools capture the whole desktop in physical pixels: crop our monitor.
        val s = all.width.toDouble() / desktop.width
        val x = ((screen.x - desktop.x) * s).toInt().coerceIn(0, all.width - 1)
        val y = ((screen.y - desktop.y) * s).toInt().coerceIn(0, all.height - 1)
        val w = (screen.width * s).toInt().coerceAtMost(all.width - x)
        val h = (screen.height * s).toInt().coerceAtMost(all.height - y)
        // The cropped PNG overwrites the full-desktop file at the same path.
        return ImageIO.write(all.getSubimage(x, y, w, h), "png", out)
    }

    private fun run(vararg cmd: String): Boolean {
        // Output is merged and discarded so that a full pipe cannot stall the tool.
        val p = ProcessBuilder(*cmd)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // A tool that hangs past ten seconds is killed and counts as a failure.
        if (!p.waitFor(10, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            return false
        }
        return p.exitValue() == 0
    }
}
