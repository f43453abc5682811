package app.cybetra.desktop

import app.cybetra.platform.appDataDir
import app.cybetra.platform.writePrivate
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Keeps the app to one process: the first launch listens on a loopback
 * port published in a file under the app data dir, and later launches
 * forward their message to it.
 */
object SingleInstance {
    private val portFile = File(appDataDir(), "instance.port")

    /**
     * Forward [message] to a running instance if one answers its port.
     * Returns true if the message was delivered — the caller is then the
     * duplicate process and should exit. Returns false (proceed) on any
     * doubt, such as a stale port file.
     */
    fun forwardToRunning(message: String): Boolean {
        // A missing or non-numeric port file means no running instance.
        val port = portFile.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull() ?: return false
        return try {
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                s.soTimeout = 1500
                // The listener reads one line, so only the text before the first newline in
                // message arrives.
                s.getOutputStream().write((message + "\n").toByteArray())
                // The listener answers 'k' once it has read the line.
                s.getInputStream().read() == 'k'.code
            }
        } catch (_: Throwable) {
            // A refused connection from a stale port, or no answer within 1.5s, lands here.
            false
        }
    }

    /**
     * Bind a loopback port, publish it, and feed every forwarded line to
     * [onMessage], forever, on a daemon thread.
     */
    fun listen(onMessage: (String) -> Unit) {
        // Port 0 lets the OS pick a free port. Binding to loopback keeps other hosts out.
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        // The port is published only after the bind succeeds.
        writePrivate(portFile, server.localPort.toString())
        thread(name = "cybetra-instance", isDaemon = true) {
            while (true) {
                try {
                    server.accept().use { s ->
                        val line = s.getInputStream().bufferedReader().readLine().orEmpty()
                        // The ack goes out before onMessage runs, so the sender gets true even if
                        // onMessage fails.
                        s.getOutputStream().write('k'.code)
                        // Messages are handled one at a time on this thread.
                        onMessage(line)
                    }
                } catch (_: Throwable) {
                    // one bad connection must not stop the listener
                }
            }
        }
    }
}
