/*
 * Turns the login item on and off through Autostart and checks the XDG autostart entry file it
 * leaves behind. The test class starts main below in a fresh process for each switch, and main
 * prints isEnabled, which the test reads back from standard output.
 */
package app.cybetra.desktop

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Runs in a child JVM whose XDG_CONFIG_HOME is a temp folder, so the user's own login items stay untouched. */
fun main(args: Array<String>) {
    // Only the argument "on" enables; any other value disables, always for the same executable
    // path.
    Autostart.set(args[0] == "on", "/opt/cybetra/bin/Cybetra")
    print(Autostart.isEnabled())
}

class AutostartTest {
    private val config = createTempDirectory("cybetra-xdg").toFile()

    private fun turn(state: String): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // AutostartTestKt is the class Kotlin generates for this file's top-level main.
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.cybetra.desktop.AutostartTestKt", state)
        pb.environment()["XDG_CONFIG_HOME"] = config.path
        // Errors from the child go straight to the test's own output; its standard output is read
        // only after it exits within 60 seconds.
        val p = pb.redirectError(ProcessBuilder.Redirect.INHERIT).start()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return p.inputStream.bufferedReader().readText()
    }

    @Test
    fun loginItemIsTheXdgAutostartEntry() {
        val entry = File(config, "autostart/cybetra.desktop")
        assertEquals("true", turn("on"))
        // The Exec line quotes the executable path and adds --hidden.
        assertTrue(entry.readText().contains("Exec=\"/opt/cybetra/bin/Cybetra\" --hidden\n"))
        assertEquals("false", turn("off"))
        assertFalse(entry.exists())
    }
}
