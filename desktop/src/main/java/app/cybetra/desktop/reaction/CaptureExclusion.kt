package app.cybetra.desktop.reaction

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * Keeps a window out of screen capture through the window's own display affinity, on platforms
 * that let the app say so.
 *
 * Windows-only: user32 is loaded lazily, only where it can exist, and entirely optional. A host
 * where the affinity cannot be applied just gets `false` from [exclude] — never a failure.
 */
object CaptureExclusion {
    /**
     * A missing os.name counts as non-Windows.
     */
    private val windows =
        (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    // Display affinity that hides the window from capture.
    private const val WDA_EXCLUDEFROMCAPTURE = 0x11

    private interface Affinity : StdCallLibrary {
        /**
         * JNA binds by method name, so this must match the user32 export exactly.
         */
        fun SetWindowDisplayAffinity(hwnd: WinDef.HWND, affinity: Int): Boolean
    }

    /**
     * Resolved once; a failed load stays null and is never retried.
     */
    private val user32: Affinity? by lazy {
        if (!windows) null
        else runCatching {
            Native.load("user32", Affinity::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }

    /** Whether the window is now excluded from capture. False leaves it in the clips. */
    fun exclude(window: Window): Boolean = runCatching {
        val lib = user32 ?: return false
        // A window without a native handle yet cannot be excluded, so this returns false.
        val handle = Native.getWindowPointer(window) ?: return false
        // The Win32 result is returned as is, so a host that rejects this affinity yields false.
        lib.SetWindowDisplayAffinity(WinDef.HWND(handle), WDA_EXCLUDEFROMCAPTURE)
    }.getOrDefault(false)
}
