/*
 * Declares what the shared UI needs from the device it runs on: capability flags the UI checks
 * before offering a control, strings it shows as they are, and actions for photos, images, voice
 * notes, playback, unlock and screen privacy. Most actions answer through a done callback rather
 * than a return value. share and pasteImage answer at once. The UI pairs each flag with its
 * actions; for example, canRecord decides whether startRecording, stopRecording and
 * cancelRecording are offered at all.
 */
package app.cybetra.ui

import app.cybetra.core.AppUpdates
import app.cybetra.core.Attachment

/** How a recording is stopped on this device: a function key (the user picks which), or only on screen. */
enum class StopControl { FunctionKey, None }

/** What the shared UI asks of the device it runs on. Callbacks may come on any thread. */
interface DeviceKit {
    val canTakePhoto: Boolean
    val canPickImages: Boolean
    val canRecord: Boolean
    val canRecordReaction: Boolean
    val canFloat: Boolean
    /** The floating bubble is wanted on screen. */
    var isFloating: Boolean
    val canUnlock: Boolean
    val unlockLabel: String
    val hasDeviceColors: Boolean
    val canHideScreen: Boolean
    val stopControl: StopControl
    /** How to call the app up from anywhere. */
    val summonHint: String
    val appVersion: String
    /** Where the session key is kept, said on the sign-in screen. */
    val storageNote: String
    /** The app's own updates, where the device updates the app itself. */
    val updates: AppUpdates? get() = null

    fun recordReaction()
    /** Shares [text]; false when it was only copied, so the UI says "Copied". */
    fun share(text: String): Boolean
    fun takePhoto(done: (Attachment?) -> Unit)
    fun pickImages(done: (List<Attachment>) -> Unit)
    /** The image on the clipboard, kept as a file; null when there is none. */
    fun pasteImage(): Attachment?
    fun startRecording(done: (Boolean) -> Unit)
    /** The voice note; null when it was too short to keep. */
    fun stopRecording(done: (Attachment?) -> Unit)
    fun cancelRecording()
    /** Plays [url] (a local path or a link); [onEnd] runs when it ends or is stopped. */
    fun play(url: String, onEnd: () -> Unit)
    fun stopPlayback()
    fun unlock(reason: String, done: (Boolean) -> Unit)
    /** Keeps the app's windows out of screenshots and screen shares, where the device can. */
    fun setPrivateScreen(on: Boolean)
    fun tick()
}
