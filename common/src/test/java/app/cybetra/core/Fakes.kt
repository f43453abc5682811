/*
 * Gives tests map-backed and field-backed key-value and secret stores, plus a LocalFiles on the
 * real file system, so a Pad can run and be inspected in memory.
 */
package app.cybetra.core

import java.io.File

/** The stores a Pad is given, kept in memory for tests, and the device's files as plain files. */
internal class MemStore : KeyValueStore {
    val map = mutableMapOf<String, String>()
    override fun get(key: String) = map[key]
    override fun put(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
}

internal class MemSecret(var key: String? = null) : SecretStore {
    override fun load() = key
    override fun save(key: String?) { this.key = key }
}

internal object Disk : LocalFiles {
    /**
     * A missing or unreadable file reads as null instead of throwing.
     */
    override fun read(path: String) = runCatching { File(path).readBytes() }.getOrNull()
    override fun exists(path: String) = File(path).isFile
    override fun delete(path: String) { File(path).delete() }
}
