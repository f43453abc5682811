/*
 * Exercises the model downloader against a stub server that serves a temp folder holding one set:
 * a 300,000-byte seeded random model and a four-byte token list. Each test builds its own
 * ModelFiles in a fresh subfolder of the same temp directory, so no download sees another's files.
 * The server and the whole folder are torn down after every test. The second test covers the
 * failure paths: a name the server lacks, and a hand-made server that cuts a response short.
 */
package app.cybetra.speech

import app.cybetra.stubs.server.StubServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ModelFilesTest {
    private val dir = Files.createTempDirectory("models").toFile()
    private val served = File(dir, "served/set-v1").apply { mkdirs() }
    /**
     * Seed 1 makes the model bytes the same on every run, and both files are written before the
     * server starts at the field below.
     */
    private val big = Random(1).nextBytes(300_000).also { File(served, "model.onnx").writeBytes(it) }
    private val small = "a\nb\n".toByteArray().also { File(served, "tokens.txt").writeBytes(it) }
    private val server = StubServer.start(models = File(dir, "served"), log = {})

    @AfterEach
    fun stop() {
        server.stop()
        dir.deleteRecursively()
    }

    /**
     * Only the target subfolder changes between calls; the names default to the full served set
     * and the URL to the stub's models path.
     */
    private fun files(into: String, names: List<String> = listOf("model.onnx", "tokens.txt"), url: String = server.url + "/models") =
        ModelFiles(File(dir, "$into/set-v1"), names, url)

    @Test
    fun `downloads with progress over the whole set, resumes a part file, then has nothing to do`() = runBlocking {
        val files = files("fresh")
        val seen = mutableListOf<Pair<Long, Long>>()
        files.fetch { done, total -> seen += done to total }
        val total = (big.size + small.size).toLong()
        // Every report carries the set total, 300,004 bytes, and the done count rises strictly
        // from one report to the next.
        assertTrue(seen.all { it.second == total } && seen.zipWithNext().all { (a, b) -> a.first < b.first })
        assertEquals(total to total, seen.last())
        assertTrue(files.isDownloaded())
        assertEquals(total, files.totalBytes)
        assertContentEquals(big, files.file("model.onnx").readBytes())
        // A complete set must fetch without reporting any progress, so this callback throws if it
        // is ever called.
        files.fetch { _, _ -> error("nothing is missing") }

        val resumed = files("resumed")
        resumed.dir.mkdirs()
        // The part file holds the first 200,000 of the 300,000 model bytes, as if an earlier
        // download had stopped there.
        File(resumed.dir, "model.onnx.part").writeBytes(big.copyOf(200_000))
        seen.clear()
        resumed.fetch { done, total -> seen += done to total }
        // Counting starts at what the part file already held: the server sent the rest only.
        assertTrue(seen.first().first > 200_000)
        assertContentEquals(big, resumed.file("model.onnx").readBytes())
    }

    @Test
    fun `a missing file or a broken download fails and leaves no model behind`() = runBlocking {
        val missing = files("missing", listOf("tokens.txt", "absent.onnx"))
        // tokens.txt exists on the server but absent.onnx does not, so the whole set fails with an
        // IOException.
        assertFailsWith<IOException> { missing.fetch { _, _ -> } }
        assertFalse(missing.isDownloaded())

        // A server that promises 1000 bytes and hangs up after 10.
        val broken = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        broken.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 1000)
            ex.responseBody.write(ByteArray(10))
            ex.close()
        }
        broken.start()
        try {
            val cut = files("cut", listOf("model.onnx"), "http://127.0.0.1:${broken.address.port}")
            assertFailsWith<IOException> { cut.fetch { _, _ -> } }
            assertFalse(cut.isDownloaded())
            // The 10 bytes that did arrive stay in the part file for a later resume, while the
            // model itself is never created.
            assertEquals(10, File(cut.dir, "model.onnx.part").length())
        } finally {
            broken.stop(0)
        }
    }
}
