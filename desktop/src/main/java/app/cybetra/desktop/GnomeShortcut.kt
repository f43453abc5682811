package app.cybetra.desktop

/**
 * Registers a GNOME custom keyboard shortcut (Ctrl+Shift+S) that runs a given command,
 * using the `gsettings` tool.
 */
internal object GnomeShortcut {

    private const val SCHEMA = "org.gnome.settings-daemon.plugins.media-keys"
    private const val PATH = "/org/gnome/settings-daemon/plugins/media-keys/custom-keybindings/cybetra/"

    /** Idempotent: appends its own path to the existing set, overwrites its own keys. Silent on non-GNOME. */
    fun ensure(command: String) {
        // Null when gsettings is missing or fails, which makes this a no-op off GNOME.
        val current = run("gsettings", "get", SCHEMA, "custom-keybindings") ?: return
        if (PATH !in current) {
            // Pulls the quoted paths out of the printed array. A value with no quoted entries
            // yields only PATH.
            val entries = Regex("'([^']+)'").findAll(current)
                .map { it.groupValues[1] }
                .toList() + PATH // append only, the user may have entries of their own
            run(
                "gsettings", "set", SCHEMA, "custom-keybindings",
                entries.joinToString(", ", "[", "]") { "'$it'" },
            )
        }
        // A relocatable schema is addressed as schema:path. PATH must end with '/'.
        val key = "$SCHEMA.custom-keybinding:$PATH"
        run("gsettings", "set", key, "name", "Cybetra: new idea")
        run("gsettings", "set", key, "command", command)
        run("gsettings", "set", key, "binding", "<Control><Shift>s")
    }

    private fun run(vararg cmd: String): String? = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is read before waitFor so a full pipe cannot stall the process.
        val out = p.inputStream.bufferedReader().readText().trim()
        if (p.waitFor() == 0) out else null
    } catch (_: Throwable) {
        null
    }
}
