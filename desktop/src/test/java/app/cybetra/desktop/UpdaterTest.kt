/*
 * Checks the desktop updater against a local server that serves a release manifest and a package.
 * Updater is built as an installed 1.0.0 on Windows by swapping system properties only while it is
 * constructed. settle runs a check and waits for a Ready or Failed status. A matching SHA-256
 * keeps the package in the data folder's updates folder, while a wrong hash leaves neither a ready
 * release nor a part file.
 */
package app.cybetra.desktop

import app.cybetra.core.UpdateStatus
import app.cybetra.platform.appDataDir
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class UpdaterTest {
    companion object {
        init {
            if (System.getProperty("cybetra.data.dir") == null) {
                System.setProperty("cybetra.data.dir", createTempDirectory("cybetra-test").toString())
            }
        }
    }

    private val payload = "new package".toByteArray()
    /**
     * Lowercase hex of the payload's SHA-256, 64 characters.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }

    /** Serves the manifest (for the "windows" target, with [hash]) and the package. */
    private fun server(hash: String) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val manifest = """{"version": "1.1.0", "notes": "Faster.",
            "files": {"windows": {"file": "Cybetra-1.1.0.msi", "size": ${payload.size}, "sha256": "$hash"}}}"""
        // A response length of 0 makes the server send the body chunked, of whatever length.
        createContext("/api/v1/releases") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(manifest.toByteArray()) } }
        createContext("/download/windows") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(payload) } }
        start()
    }

    // An installed 1.0.0 on Windows is the one target that needs no package manager to be probed.
    private fun updater(origin: String): Updater {
        val os = System.getProperty("os.name")
        // The swapped properties are restored in finally, so Updater must read them while it is
        // constructed.
        System.setProperty("os.name", "Windows 11")
        System.setProperty("jpackage.app-version", "1.0.0")
        try {
            return Updater(origin, "/opt/cybetra/Cybetra.exe", CoroutineScope(Dispatchers.IO))
        } finally {
            System.setProperty("os.name", os)
            System.clearProperty("jpackage.app-version")
        }
    }

    private fun settle(u: Updater) = runBlocking {
        u.check()
        // Waits up to 20 seconds for the first Ready or Failed status.
        withTimeout(20_000) { u.status.first { it is UpdateStatus.Ready || it is UpdateStatus.Failed } }
    }

    @Test
    fun downloadsAndVerifiesTheRelease() {
        val http = server(sha)
        try {
            val u = updater("http://127.0.0.1:${http.address.port}")
            assertEquals(UpdateStatus.Ready("1.1.0", "Faster."), settle(u))
            assertEquals("1.1.0", u.ready.value?.version)
            assertEquals("new package", File(appDataDir(), "updates/Cybetra-1.1.0.msi").readText())
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun dropsADownloadThatDoesNotMatchItsHash() {
        // Sixty-four zeros has the shape of a SHA-256 hex string but does not match the payload.
        val http = server("0".repeat(64))
        try {
            val u = updater("http://127.0.0.1:${http.address.port}")
            assertEquals(UpdateStatus.Failed("the download didn't check out, so it wasn't kept."), settle(u))
            assertNull(u.ready.value)
            // The failed download is removed, not left as a part file.
            assertFalse(File(appDataDir(), "updates/Cybetra-1.1.0.msi.part").exists())
        } finally {
            http.stop(0)
        }
    }
}
