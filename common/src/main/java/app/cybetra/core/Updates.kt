/*
 * Decides from the server's release manifest whether this copy should update, and describes the
 * states the update UI shows. newer parses the manifest, checks both versions against VERSION,
 * compares them part by part and picks the package for the target. notes reads the same manifest
 * separately. AppUpdates is what platform code implements to run the check and the install,
 * reporting progress through status.
 */
package app.cybetra.core

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads the release manifest the server serves at `GET /api/v1/releases` (JSON):
 *
 * ```
 * {
 *   "version": "1.4.2",                      // the newest release: digits and dots, 1 to 4 parts
 *   "notes": "What changed, as plain text.",  // optional
 *   "files": {                                // one entry per install target, all optional:
 *     "linux-deb": {"file": "cybetra_1.4.2_amd64.deb", "size": 73400320, "sha256": "<64 hex>"},
 *     "linux-rpm": {...}, "windows": {...}, "mac": {...}, "mac-intel": {...}
 *   }
 * }
 * ```
 * `file` is the name the package is kept under on the device, `size` its length in bytes,
 * `sha256` its SHA-256 in hex. The package itself is served at `GET /download/<target>`.
 * Unknown fields are ignored.
 */
object Updates {
    /** The package of a newer release for this device's target. */
    data class Release(val version: String, val file: String, val size: Long, val sha256: String)

    /**
     * All three fields are required, so an entry missing one fails the whole parse.
     */
    @Serializable
    private class Package(val file: String, val size: Long, val sha256: String)

    @Serializable
    private class Manifest(val version: String, val notes: String? = null, val files: Map<String, Package> = emptyMap())

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * One to four dot-separated digit runs, with matches requiring the whole string, so
     * "1.4.2-beta" and "v1.4" are rejected.
     */
    private val VERSION = Regex("""\d+(\.\d+){0,3}""")

    /** True for a release version such as "1.4.2"; false for null, "dev" and the like. */
    fun isVersion(version: String?): Boolean = version != null && VERSION.matches(version)

    /**
     * The release in [manifest] for [target] when it is newer than [current]; null when it isn't,
     * when the manifest has nothing for [target], or when either version (or the manifest) can't
     * be read.
     */
    fun newer(manifest: String, target: String, current: String?): Release? {
        val m = parse(manifest) ?: return null
        // isVersion has already excluded a null current before the !!. Example: manifest 1.10 with
        // current 1.9 passes; an equal version or "dev" returns null.
        if (!isVersion(current) || !isVersion(m.version) || compare(m.version, current!!) <= 0) return null
        // A newer release with no file for this target gives null, the same as no update.
        val p = m.files[target] ?: return null
        return Release(m.version, p.file, p.size, p.sha256)
    }

    /** The manifest's release notes, or null when it has none. */
    fun notes(manifest: String): String? = parse(manifest)?.notes?.trim()?.ifEmpty { null }

    /**
     * Malformed JSON or a missing required field gives null, so newer and notes both treat it as
     * no manifest.
     */
    private fun parse(manifest: String): Manifest? = runCatching { json.decodeFromString<Manifest>(manifest) }.getOrNull()

    // Part by part as numbers, so 1.10 is after 1.9; a missing part counts as 0 (1.2 == 1.2.0).
    private fun compare(a: String, b: String): Int {
        // BigInteger lets a part too long for a Long still compare correctly; VERSION has ensured
        // each part is digits.
        val x = a.split('.').map { it.toBigInteger() }
        val y = b.split('.').map { it.toBigInteger() }
        for (i in 0 until maxOf(x.size, y.size)) {
            // Example: 1.2 against 1.2.0 pads the shorter with 0 and returns 0; 1.10 against 1.9
            // is positive at the second part.
            val c = x.getOrElse(i) { 0.toBigInteger() }.compareTo(y.getOrElse(i) { 0.toBigInteger() })
            if (c != 0) return c
        }
        return 0
    }
}

/** Where this copy's self-update stands, for the settings screen. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    /** Nothing newer, as of [at] (epoch ms). */
    data class UpToDate(val at: Long) : UpdateStatus
    data class Downloading(val version: String) : UpdateStatus
    /** Downloaded and verified; [notes] are the release's notes, if any. */
    data class Ready(val version: String, val notes: String?) : UpdateStatus
    data object Installing : UpdateStatus
    data class Failed(val message: String) : UpdateStatus
    /** This copy doesn't update itself (a dev build, or not installed from a package); [message] says why. */
    data class Managed(val message: String) : UpdateStatus
}

/** The app's own updates, as the UI drives them. */
interface AppUpdates {
    /**
     * check and install return at once; their progress and outcome arrive only through this flow.
     */
    val status: StateFlow<UpdateStatus>
    /** Looks for a newer release now, in the background. */
    fun check()
    /** Applies the ready update (the app then restarts), in the background. */
    fun install()
}
