/*
 * Storage the platform supplies to the shared code: Pad keeps its cache in a KeyValueStore, reads
 * attachments through LocalFiles and shares the session key through SecretStore.
 */
package app.cybetra.core

/** A small string store; a null value removes the key. */
interface KeyValueStore {
    fun get(key: String): String?
    fun put(key: String, value: String?)
}

/** Reads and removes the device's own files, by path. */
interface LocalFiles {
    fun read(path: String): ByteArray?
    fun exists(path: String): Boolean
    fun delete(path: String)
}

/** Keeps the session key where other apps of the same user can find it. */
interface SecretStore {
    fun load(): String?
    fun save(key: String?)
}
