/*
 * Connects the shared DeviceKit interface to desktop facilities through AWT and javax.sound.
 * Images come from a file dialog or the clipboard and are copied into a media folder under the app
 * data directory, so an attachment never points at the user's own file. Voice is captured as 16
 * kHz mono PCM, and a background thread writes it to a wav file. The line, recording and writer
 * fields are shared between startRecording and stopRecording or cancelRecording, so stopping only
 * works after a start. Local audio plays through a single Clip, while http addresses are handed to
 * openUrl.
 */
package app.cybetra.desktop

import app.cybetra.core.AppUpdates
import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import app.cybetra.desktop.reaction.DesktopReaction
import app.cybetra.platform.appDataDir
import app.cybetra.ui.DeviceKit
import app.cybetra.ui.StopControl

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale

import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineEvent
import javax.sound.sampled.TargetDataLine

import kotlin.concurrent.thread

/**
 * The desktop DeviceKit. Images are picked rather than taken, voice is recorded
 * from [line] straight to a wav, and remote audio is handed to [openUrl].
 */
class DesktopDeviceKit(
    private val openUrl: (String) -> Unit,
    override val updates: AppUpdates? = null,
) : DeviceKit {

    override val canTakePhoto = false
    override val canPickImages = true
    override val canRecordReaction = true
    override val canFloat = true
    /**
     * The floating state is owned by DesktopBubble, so reading and writing here just pass through
     * to it.
     */
    override var isFloating: Boolean
        get() = DesktopBubble.wanted.value
        set(value) {
            DesktopBubble.set(value)
        }

    override fun recordReaction() = DesktopReaction.open()
    /**
     * Checked again on every read, and any exception from the audio system counts as no
     * microphone.
     */
    override val canRecord get() =
        runCatching { AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, FORMAT)) }.getOrDefault(false)
    override val canUnlock = false
    override val hasDeviceColors = false
    override val unlockLabel = ""
    override val stopControl get() =
        if (Hotkey.listening || Hotkey.needsMacPermission) StopControl.FunctionKey else StopControl.None
    override val canHideScreen = false
    /**
     * The branches are checked in order: a missing macOS permission wins over the plain macOS
     * hint, which wins over the tap-to-summon hint.
     */
    override val summonHint: String
        get() =
            if (Hotkey.needsMacPermission)
                "To open Cybetra from anywhere, allow it under System Settings → Privacy & Security → Accessibility. Already on? After an update macOS keeps the old version's switch: select Cybetra, remove it with −, then add it again with +."
            else if (Hotkey.isMac)
                "Tap Control or ⌘ four times anywhere, or press ⌘⇧S."
            else if (Hotkey.listening) "Tap Ctrl four times anywhere, or press Ctrl+Shift+S." else "Press Ctrl+Shift+S anywhere."
    /**
     * The property is only present in a packaged build, so "dev" shows when the app runs any other
     * way.
     */
    override val appVersion: String =
        System.getProperty("jpackage.app-version") ?: "dev"
    /** Where the key sits. */
    override val storageNote =
        "Your key is kept in a file only your user account can read — the same one the cybetra CLI uses."
    /** Clipboard, not a share sheet. */
    override fun share(text: String): Boolean {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        // The text is already on the clipboard, yet false is returned on every call.
        return false
    }

    /**
     * Created when the kit is constructed; every picked, pasted and recorded file is written here.
     */
    private val mediaDir = File(appDataDir(), "media").also { it.mkdirs() }
    /**
     * Set together by startRecording and cleared by stopRecording or cancelRecording.
     */
    private var line: TargetDataLine? = null
    private var recording: File? = null
    private var writer: Thread? = null
    private var clip: Clip? = null

    override fun takePhoto(done: (Attachment?) -> Unit) = done(null)

    override fun pickImages(done: (List<Attachment>) -> Unit) {
        // Showing the dialog blocks until the user closes it, so done is called on the same thread
        // afterwards.
        val dialog = FileDialog(null as Frame?, "Add photos", FileDialog.LOAD)
        dialog.isMultipleMode = true
        // Only image files are offered, and an empty or oversized image is kept out of the message.
        dialog.setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in IMAGE_EXT }
        dialog.isVisible = true
        // The extension is checked again because the dialog's filter is not honoured on every
        // platform; a 0-byte file or a 16 MB file is dropped.
        val picked = dialog.files.orEmpty()
            .filter { it.length() in 1..MAX_IMAGE_BYTES && it.extension.lowercase() in IMAGE_EXT }
            .map { src ->
                val copy = File(mediaDir, "photo-${System.nanoTime()}.${src.extension.lowercase()}")
                src.copyTo(copy)
                Attachment(MediaKind.Image, copy.absolutePath, mimeOf(copy.extension))
            }
        done(picked)
    }

    /** A copied image — the JVM's clipboard hands over the finished bitmap itself. */
    override fun pasteImage(): Attachment? = runCatching {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        when {
            clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
                val image = clipboard.getData(DataFlavor.imageFlavor) as Image
                // Drawing into an RGB bitmap drops any transparency before the PNG is written; any
                // failure makes the whole paste return null.
                val bitmap = BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB)
                val g = bitmap.createGraphics()
                g.drawImage(image, 0, 0, null); g.dispose()
                val out = File(mediaDir, "paste-${System.nanoTime()}.png")
                ImageIO.write(bitmap, "png", out)
                Attachment(MediaKind.Image, out.absolutePath, "image/png")
            }
            clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
                // Copied in a file manager: the file itself, not its icon.
                @Suppress("UNCHECKED_CAST")
                val files = clipboard.getData(DataFlavor.javaFileListFlavor) as List<File>
                // This return leaves pasteImage itself with null, and only the first image file in
                // the list is used.
                val src = files.firstOrNull { it.extension.lowercase() in IMAGE_EXT } ?: return null
                val copy = File(mediaDir, "photo-${System.nanoTime()}.${src.extension.lowercase()}")
                src.copyTo(copy)
                Attachment(MediaKind.Image, copy.absolutePath, mimeOf(copy.extension))
            }
            else -> null
        }
    }.getOrNull()

    override fun startRecording(done: (Boolean) -> Unit) {
        runCatching {
            val mic = AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, FORMAT)) as TargetDataLine
            mic.open(FORMAT)
            mic.start()
            val out = File(mediaDir, "voice-${System.currentTimeMillis()}.wav")
            line = mic
            recording = out
            // Encoding the wav blocks while audio is still flowing, so it runs on
            // its own thread and stopRecording joins it.
            writer = thread(isDaemon = true, name = "cybetra-recorder") {
                // Reading from the line blocks until the line is closed, so this write ends only
                // when stopRecording or cancelRecording closes the microphone.
                runCatching { AudioSystem.write(AudioInputStream(mic), AudioFileFormat.Type.WAVE, out) }
            }
        }.fold({ done(true) }, { done(false) })
    }

    override fun stopRecording(done: (Attachment?) -> Unit) {
        val file = recording
        // The line must close first so the writer's stream ends, and the file is only measured
        // after the join. At 32,000 bytes a second, the 1024-byte cut-off is about 30 ms of sound.
        line?.stop()
        line?.close()
        line = null
        writer?.join(2_000)
        writer = null
        recording = null
        // A kilobyte or less is an accidental tap, not a message.
        if (file == null || file.length() <= 1024) {
            file?.delete()
            done(null)
            return
        }
        done(Attachment(MediaKind.Audio, file.absolutePath, "audio/wav"))
    }

    /**
     * Same teardown as stopRecording, but the file is deleted whatever its size and no callback
     * runs.
     */
    override fun cancelRecording() {
        line?.stop()
        line?.close()
        line = null
        writer?.join(2_000)
        writer = null
        recording?.delete()
        recording = null
    }

    override fun play(url: String, onEnd: () -> Unit) {
        // Stopping first means at most one clip plays at a time.
        stopPlayback()
        if (url.startsWith("http")) {
            // https addresses also match here, and onEnd runs at once because nothing plays inside
            // the app.
            openUrl(url)
            onEnd()
            return
        }
        runCatching {
            val c = AudioSystem.getClip()
            AudioSystem.getAudioInputStream(File(url)).use { c.open(it) }
            // Clip.stop also sends STOP, so onEnd runs when stopPlayback cuts playback short too.
            c.addLineListener { if (it.type == LineEvent.Type.STOP) onEnd() }
            c.start()
            clip = c
        }.onFailure { onEnd() }
    }

    override fun stopPlayback() {
        clip?.stop()
        clip?.close()
        clip = null
    }

    override fun unlock(reason: String, done: (Boolean) -> Unit) = done(true)
    override fun setPrivateScreen(on: Boolean) = Unit
    override fun tick() = Unit

    /**
     * Any extension not listed, jpg and jpeg included, maps to image/jpeg, and heif shares the
     * heic type.
     */
    private fun mimeOf(ext: String) = when (ext.lowercase()) {
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "heic", "heif" -> "image/heic"
        else -> "image/jpeg"
    }

    private companion object {
        /**
         * 16,000 samples a second, 16-bit, one channel, signed and little-endian, which is 32,000
         * bytes a second.
         */
        val FORMAT = AudioFormat(16_000f, 16, 1, true, false)
        /**
         * Always compared against a lowercased extension, so JPG and Png match too.
         */
        val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif")
        // Largest image file accepted from the picker.
        const val MAX_IMAGE_BYTES = 15L * 1024 * 1024
    }
}
