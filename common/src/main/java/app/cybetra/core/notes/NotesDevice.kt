/*
 * Sets out what the platform does for notes. Notes lists sources and hints, starts a capture and
 * stops the returned Capture when listening ends. It decodes a recording into a PcmSource, reads
 * it in blocks and closes it. On save it hands the AdpcmWav to keepRecording. CaptureError carries
 * a reason whose message is shown to the user unless a message is given.
 */
package app.cybetra.core.notes

import app.cybetra.core.Attachment

/** What a device does for notes: hear a source, pick and decode a recording, keep audio as a file. */
interface NotesDevice {
    /** The live sources this device can hear, in the order to offer them. */
    val sources: List<NoteSource>

    /** What to show while [source] is being opened. */
    fun startHint(source: NoteSource): String

    /**
     * Starts hearing [source]: 16 kHz mono blocks go to [onAudio] (from the device's own thread),
     * and [onEnded] is called if the source stops by itself. Throws [CaptureError].
     */
    suspend fun startCapture(source: NoteSource, onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture

    /** Asks for a recording; [done] gets its path and name, or two nulls when none was chosen. */
    fun pickRecording(done: (path: String?, name: String?) -> Unit)

    /** The recording at [path] as 16 kHz mono. */
    suspend fun decode(path: String): PcmSource

    /** Writes [audio] where attachments are kept; null when it can't. */
    fun keepRecording(audio: AdpcmWav): Attachment?
}

/** A running capture. */
fun interface Capture {
    /**
     * Called once, when listening ends, whether normally, on failure or on cancellation.
     */
    fun stop()
}

/** Why a source couldn't be heard; the message is for the user. */
class CaptureError(val reason: Reason, message: String? = null) : Exception(message ?: reason.message) {
    /**
     * Each reason carries the default message shown to the user.
     */
    enum class Reason(val message: String) {
        Unsupported("This computer can't listen to that. Try another source."),
        Denied("Cybetra isn't allowed to listen. Check the privacy settings."),
        NoAudio("Nothing could be heard from that source."),
    }
}

/** Decoded audio, 16 kHz mono; closing it frees what holds it. */
interface PcmSource : AutoCloseable {
    /** Samples in all. */
    val size: Int

    /** Up to [count] samples from sample [from]. */
    fun read(from: Int, count: Int): FloatArray

    override fun close()
}
