package app.cybetra.desktop

import app.cybetra.core.LocalFiles

import java.io.File

/** Desktop file access through java.io.File; read and delete failures are ignored. */
object DesktopFiles : LocalFiles {
    override fun read(path: String): ByteArray? =
        runCatching { File(path).readBytes() }.getOrNull()

    /**
     * Uses isFile, so a directory or any other non-regular path counts as absent.
     */
    override fun exists(path: String): Boolean = File(path).isFile

    override fun delete(path: String) {
        runCatching { File(path).delete() }
    }
}
