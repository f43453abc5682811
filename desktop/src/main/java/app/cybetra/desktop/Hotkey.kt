package app.cybetra.desktop

import app.cybetra.core.TapTrigger
import app.cybetra.platform.appDataDir
import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.NativeHookException
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Cross-platform global hotkey (JNativeHook): tapping Ctrl four times (TapTrigger; Cmd also counts
 *  on macOS) or the Ctrl+Shift+S chord (Cmd+Shift+S on macOS). Does nothing if the hook can't
 *  register; on macOS it opens the Accessibility settings and keeps retrying. Wayland on Linux
 *  can't grab global shortcuts, so a desktop shortcut is bound instead (see [install]). */
object Hotkey {
    val isMac: Boolean = System.getProperty("os.name").lowercase().contains("mac")
    // On Wayland the global hook is not used; a GNOME shortcut is registered instead.
    private val wayland = "wayland".equals(System.getenv("XDG_SESSION_TYPE"), true) ||
        System.getenv("WAYLAND_DISPLAY") != null

    val chordLabel: String = if (isMac) "⌘⇧S" else "Ctrl+Shift+S"

    /** Human-readable description of the shortcut. */
    val label: String
        get() = if (wayland) chordLabel else "Tap Ctrl ×4  ·  $chordLabel"

    /** True while the macOS global listener is waiting for Accessibility permission. */
    @Volatile var needsMacPermission: Boolean = false
        private set

    /** True once the global hook actually registered. */
    @Volatile var listening: Boolean = false
        private set

    // Why the global hook couldn't register, for a tray notice. Replayed, so a failure at startup
    // reaches a collector that starts later.
    private val _problems = MutableSharedFlow<String>(replay = 1)
    val problems: SharedFlow<String> = _problems

    /**
     * Starts the global listener and returns immediately.
     *
     * On Wayland, only makes sure the GNOME shortcut is registered.
     * On macOS, if the hook cannot be registered, System Settings → Accessibility
     * is opened the first time for this app version, and a background thread
     * retries until registration succeeds, then enables the listener with no restart.
     */
    fun install(appPath: String?, stopKey: () -> String = { "" }, onStopKey: () -> Unit = {}, onPress: () -> Unit) {
        if (wayland) {
            // Wayland: the desktop environment owns the shortcut; make sure it's registered.
            // Without an app path, nothing is bound and listening stays false.
            if (appPath != null) GnomeShortcut.ensure("\"$appPath\" --toggle")
            // Returns without registering the hook, so listening stays false on Wayland.
            return
        }
        // Silences the hook library's logger before it starts.
        // Turning off useParentHandlers stops JNativeHook's records from reaching the root console
        // handler.
        val logger = Logger.getLogger(GlobalScreen::class.java.packageName)
        logger.level = Level.OFF
        logger.useParentHandlers = false
        val nativeDir = File(appDataDir(), "native").apply { mkdirs() }
        // Must be set before the first registration so the native library is placed in the app
        // data folder.
        System.setProperty("jnativehook.lib.path", nativeDir.absolutePath)

        if (register()) {
            addListener(stopKey, onStopKey, onPress)
            return
        }
        // Off macOS a failed registration is final: no retry, and listening stays false.
        if (isMac) {
            needsMacPermission = true
            if (firstAskForThisVersion()) openMacPrivacySettings()
            // Keep trying until permission is granted, then enable without restart.
            thread(isDaemon = true, name = "cybetra-hotkey-wait") {
                // Retries every 3 seconds for the life of the process; the daemon thread never
                // blocks exit.
                while (!register()) Thread.sleep(3000)
                needsMacPermission = false
                addListener(stopKey, onStopKey, onPress)
            }
        }
    }

    private fun held(e: NativeKeyEvent, mask: Int) = (e.modifiers and mask) != 0

    /**
     * Safe to call repeatedly from the retry loop, because an already registered hook is not
     * registered again. listening turns true only on success. A native library that fails to load
     * counts as a failure.
     */
    private fun register(): Boolean = try {
        // Registering only when not already registered lets the retry loop call this repeatedly.
        if (!GlobalScreen.isNativeHookRegistered()) GlobalScreen.registerNativeHook()
        // Also set when the hook was already registered.
        listening = true
        true
    } catch (e: NativeHookException) {
        System.err.println("Cybetra: global shortcut unavailable (${e.message})")
        problem(e.message)
        false
    } catch (e: UnsatisfiedLinkError) {
        System.err.println("Cybetra: global shortcut unavailable (${e.message})")
        problem(e.message)
        false
    }

    // The macOS retry loop fails every 3 s: each reason is told once.
    private fun problem(reason: String?) {
        val message = "The global shortcut is unavailable (${reason ?: "unknown reason"}). Open Cybetra from the tray."
        if (_problems.replayCache.lastOrNull() != message) _problems.tryEmit(message)
    }

    private fun addListener(stopKey: () -> String, onStopKey: () -> Unit, onPress: () -> Unit) {
        // Fires onPress on the chord or on the 4th tap of the trigger key.
        val tap = TapTrigger(threshold = 4)
        GlobalScreen.addNativeKeyListener(object : NativeKeyListener {
            override fun nativeKeyPressed(e: NativeKeyEvent) {
                // Every key's press and release goes to TapTrigger with its event time, not only
                // the tap keys.
                if (tap.onKey(keyName(e), isTapKey(e), down = true, timeMs = e.`when`)) onPress()
                if (isChord(e)) onPress()
                // Fires onStopKey when the pressed function key matches a non-empty [stopKey].
                val stop = stopKey()
                // The stop key is read on every press, so a changed setting applies without
                // reinstalling. Keys other than F1–F12 map to null and never match.
                if (stop.isNotEmpty() && FUNCTION_KEYS[e.keyCode] == stop) onStopKey()
            }
            override fun nativeKeyReleased(e: NativeKeyEvent) {
                if (tap.onKey(keyName(e), isTapKey(e), down = false, timeMs = e.`when`)) onPress()
            }
        })
    }

    // Ctrl is the tap key everywhere; on macOS ⌘ counts as well.
    private fun isTapKey(e: NativeKeyEvent) = e.keyCode == NativeKeyEvent.VC_CONTROL ||
        (isMac && e.keyCode == NativeKeyEvent.VC_META)
    /**
     * Ctrl and ⌘ share one name, so on macOS alternating them still counts as repeated taps of one
     * key.
     */
    private fun keyName(e: NativeKeyEvent) = if (isTapKey(e)) "tap" else e.keyCode.toString()

    // Chord: "S" + primary modifier (⌘ on macOS, Ctrl elsewhere) + Shift, with
    // neither Alt nor the other platform's primary modifier held.
    private fun isChord(e: NativeKeyEvent): Boolean {
        if (e.keyCode != NativeKeyEvent.VC_S) return false
        val primary = if (isMac) held(e, NativeKeyEvent.META_MASK) else held(e, NativeKeyEvent.CTRL_MASK)
        // Rejecting the other action key means Ctrl+Cmd+Shift+S does not fire.
        val other  = if (isMac) held(e, NativeKeyEvent.CTRL_MASK) else held(e, NativeKeyEvent.META_MASK)
        return primary && held(e, NativeKeyEvent.SHIFT_MASK) && !other && !held(e, NativeKeyEvent.ALT_MASK)
    }

    /** Maps F1–F12 key codes to their names. */
    private val FUNCTION_KEYS = listOf(
        NativeKeyEvent.VC_F1,  NativeKeyEvent.VC_F2,  NativeKeyEvent.VC_F3,
        NativeKeyEvent.VC_F4,  NativeKeyEvent.VC_F5,  NativeKeyEvent.VC_F6,
        NativeKeyEvent.VC_F7,  NativeKeyEvent.VC_F8,  NativeKeyEvent.VC_F9,
        NativeKeyEvent.VC_F10, NativeKeyEvent.VC_F11, NativeKeyEvent.VC_F12,
    ).withIndex().associate { (i, code) -> code to "F${i + 1}" }

    /** Returns true only the first time this app version is seen; the version
     *  is recorded in a marker file so later launches stay silent. */
    private fun firstAskForThisVersion(): Boolean {
        // Builds run outside the packaged app all share the "dev" version, so they ask only once.
        val v = System.getProperty("jpackage.app-version") ?: "dev"
        val seen = File(appDataDir(), "mac-permission-asked")
        // A missing or unreadable marker, or one holding another version, counts as a first ask; a
        // failed write is ignored, so the settings pane may then open on every launch.
        if (seen.takeIf { it.exists() }?.readText()?.trim() == v) return false
        runCatching { seen.writeText(v) }
        return true
    }

    /** Opens System Settings → Privacy → Accessibility. */
    private fun openMacPrivacySettings() {
        runCatching {
            // Starts the process without waiting; a launch failure is ignored.
            ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility").start()
        }
    }
}
