/*
 * Checks Updates against a JSON release manifest. newer returns the file entry for a target only
 * when the manifest version is numerically greater than the running one. notes returns only
 * non-blank notes, and isVersion accepts only dotted numbers.
 */
package app.cybetra.core

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class UpdatesTest {
    /**
     * Builds a manifest with an unknown extra field and one linux-deb file; null notes leaves the
     * notes key out.
     */
    private fun manifest(version: String, notes: String? = "Faster sync.") = """
        {"version": "$version", ${notes?.let { "\"notes\": \"$it\"," } ?: ""} "extra": 1,
         "files": {"linux-deb": {"file": "cybetra_${version}_amd64.deb", "size": 1234, "sha256": "ab12"}}}
    """

    @Test
    fun newerReleaseForThisTarget() {
        assertEquals(
            Updates.Release("1.10.0", "cybetra_1.10.0_amd64.deb", 1234, "ab12"),
            Updates.newer(manifest("1.10.0"), "linux-deb", "1.9.3"),
        )
        assertEquals("Faster sync.", Updates.notes(manifest("1.10.0")))
    }

    @Test
    fun nothingWhenNotNewerOrNotReadable() {
        assertNull(Updates.newer(manifest("1.9.3"), "linux-deb", "1.9.3"))
        // 1.9 against 1.9.0 counts as equal, and 1.2.0 against 1.10 as older.
        assertNull(Updates.newer(manifest("1.9"), "linux-deb", "1.9.0"))
        assertNull(Updates.newer(manifest("1.2.0"), "linux-deb", "1.10"))
        assertNull(Updates.newer(manifest("2.0.0"), "windows", "1.0.0"))
        // A null running version, a suffixed version or a non-JSON page gives null rather than an
        // error.
        assertNull(Updates.newer(manifest("2.0.0"), "linux-deb", null))
        assertNull(Updates.newer(manifest("2.0.0-beta"), "linux-deb", "1.0.0"))
        assertNull(Updates.newer("<html>oops</html>", "linux-deb", "1.0.0"))
        assertNull(Updates.notes(manifest("2.0.0", notes = null)))
        assertNull(Updates.notes(manifest("2.0.0", notes = "  ")))
    }

    @Test
    fun isVersion() {
        for (v in listOf("1", "1.4.2", "10.0.0.1")) assertTrue(Updates.isVersion(v), v)
        // One to four numeric parts pass; five parts, an empty part, a prefix or a suffix fails.
        for (v in listOf(null, "", "dev", "1.", "v1.2", "1.2.3-rc1", "1.2.3.4.5")) assertFalse(Updates.isVersion(v), v)
    }
}
