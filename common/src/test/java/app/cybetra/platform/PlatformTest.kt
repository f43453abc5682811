/*
 * Tests the platform storage helpers against a temp directory. It covers FileStore persistence,
 * owner-only permissions, damage recovery and concurrent writes, SharedConfigSecretStore editing a
 * shared config file, writePrivate replacement, and dateLabel formatting.
 */
package app.cybetra.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PlatformTest {
    private val dir = createTempDirectory("cybetra-platform").toFile()
    @AfterEach
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Gives permissions in rwx form, which needs a POSIX file system.
     */
    private fun perms(f: File) = PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()))

    @Test
    fun fileStoreSurvivesARestartAndNullRemoves() {
        val store = FileStore(dir)
        store.put("a", "1")
        // Quotes and a newline check that values are escaped on disk.
        store.put("b", "two \"quoted\"\nlines")
        // Putting null removes the key.
        store.put("a", null)
        // A new instance reads what the first one wrote.
        val again = FileStore(dir)
        assertNull(again.get("a"))
        assertEquals("two \"quoted\"\nlines", again.get("b"))
        assertEquals("rw-------", perms(File(dir, "store.json")))
        // A damaged file starts empty rather than failing.
        File(dir, "store.json").writeText("{not json")
        assertNull(FileStore(dir).get("b"))
    }

    @Test
    fun fileStoreTakesWritesFromManyThreads() {
        val store = FileStore(dir)
        (0 until 8).map { t -> Thread { repeat(25) { store.put("k$t-$it", "$it") } }.apply { start() } }.forEach { it.join() }
        // 8 threads × 25 keys = 200, each read back through a new instance, so every write must
        // have reached disk.
        assertEquals(200, (0 until 8).sumOf { t -> (0 until 25).count { FileStore(dir).get("k$t-$it") != null } })
    }

    @Test
    fun secretStoreKeepsTheCliFieldsAndOwnerOnlyFile() {
        val file = File(dir, "cfg/config.json")
        val secrets = SharedConfigSecretStore(file)
        // With no file yet, there is no secret.
        assertNull(secrets.load())
        file.parentFile.mkdirs()
        // The secret sits under "key" next to other fields such as "api".
        file.writeText("""{"api":"http://127.0.0.1:1","key":"old"}""")
        assertEquals("old", secrets.load())
        secrets.save("new-key")
        assertEquals("new-key", SharedConfigSecretStore(file).load())
        assertEquals("rw-------", perms(file))
        secrets.save(null)
        assertNull(secrets.load())
        // Clearing drops only the key and keeps the other fields.
        assertEquals("""{"api":"http://127.0.0.1:1"}""", file.readText())
    }

    @Test
    fun writePrivateReplacesAndDateLabelReads() {
        val file = File(dir, "a/b/instance.port")
        writePrivate(file, "1")
        // The second write replaces the first.
        writePrivate(file, "4242")
        assertEquals("4242", file.readText())
        assertEquals("rw-------", perms(file))
        // No temporary file is left beside it.
        assertEquals(listOf("instance.port"), file.parentFile.list()!!.toList())
        assertEquals("16 Dec 2025, 14:05", dateLabel(1_765_893_900_000, ZoneOffset.UTC))
    }
}
