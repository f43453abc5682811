/*
 * Supplies the desktop's places and plumbing: where data and the shared config live, a JSON-file
 * key-value store and a secret store for the session key, an HTTP client, this computer's label,
 * date labels and the clock. Both stores keep their whole state in one file and write it through
 * writePrivate, which fills an owner-only temporary file and moves it over the target. Each
 * store's calls are @Synchronized, so a read never sees a half-made change.
 */
package app.cybetra.platform

import app.cybetra.core.KeyValueStore
import app.cybetra.core.SecretStore
import java.io.File
import java.net.InetAddress
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lower-cased once, so the checks below find "mac" or "win" anywhere in the name; with no property
 * it is empty and every check falls through to Linux.
 */
private val os = System.getProperty("os.name").orEmpty().lowercase()
/**
 * A getter, so user.home is read each time it is used.
 */
private val home get() = File(System.getProperty("user.home"))

/** A setting from the system property [property] or else the environment variable [env]; blank counts as unset. */
private fun setting(property: String, env: String): String? =
    (System.getProperty(property) ?: System.getenv(env))?.takeIf { it.isNotBlank() }

/**
 * The app's data folder, created if missing: `cybetra.data.dir` / `CYBETRA_DATA_DIR` when set
 * (so tests and tries leave the user's own data alone), else the OS's per-user place
 * (`$XDG_DATA_HOME/cybetra`, by default ~/.local/share/cybetra, on Linux).
 */
fun appDataDir(): File {
    // The override beats the OS defaults; on Windows an unset APPDATA falls back to the home
    // folder, and on Linux a blank XDG_DATA_HOME counts as unset.
    val dir = setting("cybetra.data.dir", "CYBETRA_DATA_DIR")?.let(::File) ?: when {
        os.contains("mac") -> File(home, "Library/Application Support/Cybetra")
        os.contains("win") -> File(System.getenv("APPDATA") ?: home.path, "Cybetra")
        else -> File(System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: File(home, ".local/share").path, "cybetra")
    }
    // Run on every call; an existing folder is left as it is.
    dir.mkdirs()
    return dir
}

/**
 * A KeyValueStore kept in the app data dir as one JSON object (`store.json`), written whole on
 * every change so it survives restarts. Safe to use from several threads.
 */
class FileStore(private val dir: File = appDataDir()) : KeyValueStore {
    private val file = File(dir, "store.json")

    // An unreadable file starts the store empty rather than stopping the app.
    private val values: MutableMap<String, String> = runCatching {
        // Each value is read as a primitive's content; a missing file, text that isn't a JSON
        // object, or a value that isn't a primitive throws, and the store then starts empty.
        Json.parseToJsonElement(file.readText()).jsonObject
            .mapValuesTo(mutableMapOf()) { it.value.jsonPrimitive.content }
    }.getOrDefault(mutableMapOf())

    @Synchronized
    override fun get(key: String): String? = values[key]

    @Synchronized
    override fun put(key: String, value: String?) {
        // An unchanged value, including removing a key that isn't there, skips the write.
        if (values[key] == value) return
        // A null value removes the key.
        if (value == null) values.remove(key) else values[key] = value
        // The pad's cache lives here too, so the file is the user's alone.
        writePrivate(file, JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
    }
}

/**
 * The session key, in the config file the cybetra command-line app reads too: a JSON object
 * whose `"key"` field holds it (other fields are the CLI's and are kept). The file is
 * `cybetra.config` / `CYBETRA_CONFIG` when set, else `$XDG_CONFIG_HOME/cybetra/config.json`
 * (by default ~/.config/cybetra/config.json); only the user can read it.
 */
class SharedConfigSecretStore(private val file: File = sharedConfigFile()) : SecretStore {
    /**
     * Only a non-blank primitive counts; a missing file, a non-object file, a non-primitive or a
     * JSON null under "key" gives null.
     */
    @Synchronized
    override fun load(): String? = read()?.get("key")?.let { (it as? JsonPrimitive)?.contentOrNull }
        ?.takeIf { it.isNotBlank() }

    @Synchronized
    override fun save(key: String?) {
        // The current fields are read first so the CLI's other settings survive; an unreadable
        // file starts from none.
        val fields = read().orEmpty().toMutableMap()
        if (key == null) fields.remove("key") else fields["key"] = JsonPrimitive(key)
        writePrivate(file, Json.encodeToString(JsonObject.serializer(), JsonObject(fields)))
    }

    private fun read(): JsonObject? = runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrNull()
}

/**
 * As with the data folder, the override wins and a blank XDG_CONFIG_HOME counts as unset.
 */
private fun sharedConfigFile(): File = setting("cybetra.config", "CYBETRA_CONFIG")?.let(::File)
    ?: File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: File(home, ".config").path, "cybetra/config.json")

/** A client for the server: follows redirects, gives up connecting after 15 s (requests set their own timeouts). */
fun platformHttpClient(): HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(15))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()

/** How this computer is named among the user's devices, e.g. "studio (Linux)". */
fun desktopDeviceLabel(): String {
    // The host name is cut at its first dot, so "studio.local" gives "studio"; a failure, a blank
    // name or "localhost" falls to HOSTNAME, then to "Desktop".
    val host = runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }.getOrNull()
        ?.takeIf { it.isNotBlank() && it != "localhost" }
        ?: System.getenv("HOSTNAME")?.takeIf { it.isNotBlank() }
        ?: "Desktop"
    // Anything not recognised as macOS or Windows is labelled Linux.
    val system = when {
        os.contains("mac") -> "macOS"
        os.contains("win") -> "Windows"
        else -> "Linux"
    }
    return "$host ($system)"
}

fun nowMillis(): Long = System.currentTimeMillis()

/**
 * Locale.ENGLISH keeps month names English whatever the system language.
 */
private val DATE_LABEL = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH)

/** A local date and time for a title, e.g. "16 Dec 2025, 14:05" (notes, reactions). */
fun dateLabel(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    DATE_LABEL.format(Instant.ofEpochMilli(ms).atZone(zone))

/**
 * Writes [text] to [file] so only its owner can read or write it (rw-------), creating the folder.
 * The text goes to a new file beside it that then takes its place, so a reader never sees half
 * a file and the new file never exists with wider permissions.
 */
fun writePrivate(file: File, text: String) {
    // absoluteFile gives even a bare file name a parent folder to create.
    val dir = file.absoluteFile.parentFile.apply { mkdirs() }.toPath()
    // The temporary file is made in the target's own folder, so the move stays on one file system
    // and can be atomic.
    val temp = if ("posix" in dir.fileSystem.supportedFileAttributeViews()) {
        Files.createTempFile(dir, file.name, ".tmp", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
    } else {
        // No POSIX permissions (Windows): the user's profile folders are private already.
        Files.createTempFile(dir, file.name, ".tmp")
    }
    try {
        Files.writeString(temp, text)
        // With ATOMIC_MOVE the move either replaces the file in one step or throws; it never falls
        // back to a copy.
        Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
        // After a good move the temporary file is gone and this does nothing; after a failure it
        // removes the leftover.
        Files.deleteIfExists(temp)
    }
}
