/*
 * STAND-IN for the Cybetra server's downloads: the release manifest and packages (from a folder
 * given to the server) and the installer scripts "Everywhere" runs. The command-line app and the
 * editor extension are other products that cannot be had here, so the scripts are placeholders
 * that say so.
 */
package app.cybetra.stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.security.MessageDigest

/** A file under [root] at [path], never outside it. */
internal fun inside(root: File, path: String): File? {
    val f = File(root, path).canonicalFile
    return f.takeIf { it.path.startsWith(root.canonicalPath + File.separator) }
}

/**
 * The releases folder: `releases.json` in the manifest's format (see app.cybetra.core.Updates)
 * beside the package files it names. An entry may leave out `size` and `sha256`: they are worked
 * out from the file, so a new release is a file and a line.
 */
internal object ReleaseFolder {
    private val json = Json { ignoreUnknownKeys = true }

    fun manifest(dir: File): String? {
        val text = File(dir, "releases.json").takeIf { it.isFile }?.readText() ?: return null
        val root = json.parseToJsonElement(text).jsonObject
        val files = root["files"] as? JsonObject ?: return text
        val filled = files.mapValues { (_, entry) ->
            val e = entry.jsonObject
            val file = e["file"]?.jsonPrimitive?.content?.let { inside(dir, it) }
            if (file == null || !file.isFile || ("size" in e && "sha256" in e)) e
            else buildJsonObject {
                e.forEach { (k, v) -> put(k, v) }
                put("size", JsonPrimitive(file.length()))
                put("sha256", JsonPrimitive(sha256(file)))
            }
        }
        return JsonObject(root + ("files" to JsonObject(filled))).toString()
    }

    /** The package the manifest names for [target]. */
    fun file(dir: File, target: String): File? {
        val text = File(dir, "releases.json").takeIf { it.isFile }?.readText() ?: return null
        val entry = (json.parseToJsonElement(text).jsonObject["files"] as? JsonObject)?.get(target) as? JsonObject
        return entry?.get("file")?.jsonPrimitive?.content?.let { inside(dir, it) }?.takeIf { it.isFile }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

internal object Installers {
    /** Puts a placeholder `cybetra` command on the user's PATH that tells what it is. */
    fun cli(origin: String) = """
        |#!/bin/sh
        |# Placeholder installer from the Cybetra server stand-in at $origin.
        |# The command-line app is another product and is not served here.
        |set -e
        |bin="${'$'}{CYBETRA_BIN_DIR:-${'$'}HOME/.local/bin}"
        |mkdir -p "${'$'}bin"
        |cat > "${'$'}bin/cybetra" <<'EOF'
        |#!/bin/sh
        |echo "cybetra: placeholder put here by the Cybetra server stand-in; the command-line app is another product." >&2
        |exit 1
        |EOF
        |chmod +x "${'$'}bin/cybetra"
        |echo "Placeholder cybetra command written to ${'$'}bin/cybetra"
        |""".trimMargin()

    /** Installs nothing and fails, so the desktop reports no editor set up. */
    fun editor() = """
        |#!/bin/sh
        |# Placeholder installer from the Cybetra server stand-in.
        |# The editor extension is another product; there is no package for it here.
        |echo "The Cybetra extension for ${'$'}{CYBETRA_EDITOR_CLI:-the editor} is not available from this stand-in." >&2
        |exit 1
        |""".trimMargin()
}
