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

/** Cross-platform global hotkey (JNativeHook): tapping Ctrl four times (TapTrigger; Cmd also counts
 *  on macOS) or the Ctrl+Shift+S chord (Cmd+Shift+S on macOS). Does nothing if the hook can't
 *  register; on macOS it opens the Accessibility settings and keeps retrying. Wayland on Linux
 *  can't grab global shortcuts, so a desktop shortcut is bound instead (see [install]). */
object Hotkey {
    val isMac = "mac" in System.getProperty("os.name").lowercase()
    private val wayland = System.getenv("XDG_SESSION_TYPE").equals("wayland", true)
            || System.getenv("WAYLAND_DISPLAY") != null

    val chordLabel = if (isMac) "⌘⇧S" else "Ctrl+Shift+S"
    val label: String get() = if (wayland) chordLabel else "Tap Ctrl ×4  ·  $chordLabel"

    /** True once the global hook actually registered. */
    @Volatile var listening = false
        private set

    fun install(appPath: String?, onPress: () -> Unit) {
        if (wayland) {                                   // Wayland: no global grab → OS shortcut
            // Without an app path, nothing is bound and listening stays false.
            if (appPath != null) GnomeShortcut.ensure("\"$appPath\" --toggle")
            return
        }
        // Turning off useParentHandlers stops JNativeHook's records from reaching the root console
        // handler.
        Logger.getLogger(GlobalScreen::class.java.packageName).apply {
            level = Level.OFF; useParentHandlers = false
        }
        // Extract the native lib into our own per-user app dir.
        File(appDataDir(), "native").apply { mkdirs() }
            .let { System.setProperty("jnativehook.lib.path", it.absolutePath) }
        // The lib path property above must already be set here, since the first registration is
        // what loads the native library.
        if (register()) { addListener(onPress); return }
        // macOS without Accessibility: open the settings pane, then keep retrying so the global
        // hotkey activates once access is granted. Elsewhere nothing more is done.
        if (isMac) {
            openMacPrivacySettings()
            thread(isDaemon = true, name = "cybetra-hotkey-wait") {
                // Polls every 3 s with no limit. The thread is a daemon, so it never keeps the app
                // alive.
                while (!register()) Thread.sleep(3000)
                addListener(onPress)
            }
        }
    }

    /**
     * Safe to call repeatedly from the retry loop, because an already registered hook is not
     * registered again. listening turns true only on success. A native library that fails to load
     * counts as a failure.
     */
    private fun register(): Boolean = try {
        if (!GlobalScreen.isNativeHookRegistered()) GlobalScreen.registerNativeHook()
        listening = true                                  // the global hook is live
        true
    } catch (e: NativeHookException) {
        System.err.println("Cybetra: global shortcut unavailable (${e.message})"); false
    } catch (e: UnsatisfiedLinkError) {
        System.err.println("Cybetra: global shortcut unavailable (${e.message})"); false
    }

    private fun addListener(onPress: () -> Unit) {
        val taps = TapTrigger(4)
        GlobalScreen.addNativeKeyListener(object : NativeKeyListener {
            override fun nativeKeyPressed(e: NativeKeyEvent) {
                // Every key's press and release goes to TapTrigger with its event time, not only
                // the tap keys.
                if (taps.onKey(keyName(e), isTapKey(e), true, e.`when`)) onPress()
                if (isChord(e)) onPress()
            }
            override fun nativeKeyReleased(e: NativeKeyEvent) {
                if (taps.onKey(keyName(e), isTapKey(e), false, e.`when`)) onPress()
            }
        })
    }

    private fun isTapKey(e: NativeKeyEvent) = e.keyCode == VC_CONTROL || (isMac && e.keyCode == VC_META)
    /**
     * Ctrl and Cmd share one name, so on macOS a mix of the two still counts as taps of a single
     * key.
     */
    private fun keyName(e: NativeKeyEvent) = if (isTapKey(e)) "tap" else e.keyCode.toString()
    /** The shortcut chord: S + the OS "action" modifier + Shift, with neither Alt nor the *other*
     *  action key held. macOS is Cmd+Shift+S (Meta down, Ctrl up), elsewhere Ctrl+Shift+S
     *  (Ctrl down, Meta up). */
    private fun isChord(e: NativeKeyEvent): Boolean {
        if (e.keyCode != VC_S) return false
        val actionMod = if (isMac) held(e, META_DOWN) else held(e, CTRL_DOWN)
        // Rejecting the other action key means Ctrl+Cmd+Shift+S does not fire.
        val otherAction = if (isMac) held(e, CTRL_DOWN) else held(e, META_DOWN)
        return actionMod && held(e, SHIFT_DOWN) && !otherAction && !held(e, ALT_DOWN)
    }

    private fun openMacPrivacySettings() {
        try {
            ProcessBuilder("open",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility").start()
        } catch (e: Throwable) {}
    }

    // JNativeHook key codes and modifier masks (left | right key).
    private const val VC_S = 31
    private const val VC_CONTROL = 29
    private const val VC_META = 3675
    private const val SHIFT_DOWN = 17
    private const val CTRL_DOWN = 34
    private const val ALT_DOWN = 136
    private const val META_DOWN = 68
    /**
     * Any bit of the mask counts, so SHIFT_DOWN (17) matches either the 1 bit or the 16 bit.
     */
    private fun held(e: NativeKeyEvent, mask: Int) = (e.modifiers and mask) != 0
}
