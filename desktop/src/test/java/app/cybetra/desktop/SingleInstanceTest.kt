/*
 * Checks the single-instance handshake through a port file in the data folder. A stale port file
 * must not stop a launch, while with a listener running, later launches hand over their intent
 * strings, which arrive in the order sent.
 */
package app.cybetra.desktop

import app.cybetra.platform.appDataDir
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SingleInstanceTest {
    companion object {
        init {
            // Keep the port file out of the user's own data folder.
            if (System.getProperty("cybetra.data.dir") == null) {
                System.setProperty("cybetra.data.dir", createTempDirectory("cybetra-test").toString())
            }
        }
    }

    @Test
    fun secondLaunchHandsItsIntentToTheFirst() {
        // A port file left by a process that is gone: the launch goes ahead itself.
        val dead = ServerSocket(0).use { it.localPort }
        File(appDataDir(), "instance.port").writeText("$dead")
        assertFalse(SingleInstance.forwardToRunning("show"))

        val got = LinkedBlockingQueue<String>()
        // From here on a forwarded intent is delivered to this queue, and forwardToRunning reports
        // true.
        SingleInstance.listen { got.put(it) }
        assertTrue(SingleInstance.forwardToRunning("toggle"))
        // The tab inside the intent must arrive unchanged.
        assertTrue(SingleInstance.forwardToRunning("notes\t/tmp/call.m4a"))
        assertEquals("toggle", got.poll(5, TimeUnit.SECONDS))
        assertEquals("notes\t/tmp/call.m4a", got.poll(5, TimeUnit.SECONDS))
    }
}
