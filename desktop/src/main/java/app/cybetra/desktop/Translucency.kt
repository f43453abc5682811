package app.cybetra.desktop

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment

/**
 * Whether AWT per-pixel translucency is actually available in this JVM + graphics stack, probed
 * once at runtime from what the system/toolkit reports.
 *
 * Honors `CYBETRA_OPAQUE_WINDOWS=1` as a kill switch that forces opaque windows (no per-pixel
 * alpha). Unset/blank (the normal case) leaves the probe untouched.
 */
object Translucency {
    /**
     * Probed on first read and cached; later changes to the screen or environment are not seen.
     */
    val supported: Boolean by lazy {
        // Only the exact value "1" counts; any other value still runs the probe.
        if (System.getenv("CYBETRA_OPAQUE_WINDOWS") == "1") {
            // Kill switch: opaque windows even where the system says otherwise.
            false
        } else {
            // Any failure, such as a headless JVM without a screen device, reads as unsupported.
            runCatching {
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .defaultScreenDevice
                    .isWindowTranslucencySupported(
                        GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT,
                    )
            }.getOrDefault(false)
        }
    }
}
