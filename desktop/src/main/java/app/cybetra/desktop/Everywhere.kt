/*
 * Runs once per key-value store: it finds which command-line tools and editors are on the machine
 * and runs remote install scripts for any that lack the CLI or extension. runOnce checks and sets
 * a flag in the store. setUp probes each tool and calls install with a script built from origin.
 * Every probe and install goes through shell, which runs PowerShell or a login shell and counts a
 * run as successful only when its output contains the YES marker.
 */
package app.cybetra.desktop

import app.cybetra.core.KeyValueStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "One pad everywhere": on first launch, finds the terminal and editors on the machine and
 * installs Cybetra into the ones that don't have it yet.
 *
 * Dependency-free (shell + process); the caller only has to own the once-flag via [KeyValueStore].
 */
object Everywhere {

    /**
     * Any stored value counts as done, because runOnce only tests for non-null.
     */
    private const val KEY_DONE = "everywhere.setup"

    /** Extension id, lower-cased as VS Code normalises it. */
    private const val EXTENSION_ID = "cybetra.cybetra"

    /**
     * shell reports success only when this text appears in the output, so exit codes alone never
     * decide a result.
     */
    private const val YES = "CYBETRA_YES"

    /** editor CLI → readable name. */
    private val EDITORS = listOf(
        "code" to "VS Code",
        "cursor" to "Cursor",
        "windsurf" to "Windsurf",
        "codium" to "VSCodium",
        "code-insiders" to "VS Code Insiders",
    )

    /**
     * A missing os.name becomes an empty string, which selects the POSIX snippets.
     */
    private val windows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    /**
     * Set the machine up for [origin] (base URL of the installers). Returns a one-line note for the
     * launcher to toast, or null when there was nothing new to report. Always marks itself done, so it
     * never re-runs — including when an install fails.
     */
    suspend fun runOnce(store: KeyValueStore, origin: String): String? = withContext(Dispatchers.IO) {
        if (store.get(KEY_DONE) != null) return@withContext null

        // Any failure counts as nothing installed.
        val added = runCatching { setUp(origin) }.getOrDefault(emptyList())
        // This is written whatever setUp returned, so a thrown error or an empty result still
        // prevents a second attempt.
        store.put(KEY_DONE, "1")

        // If the terminal CLI and one editor installed, the note lists both, separated by a comma.
        // An empty list gives null.
        added.takeIf { it.isNotEmpty() }?.let { "Also set up in ${it.joinToString(", ")} — same pad, already signed in." }
    }

    /** Installs into each tool that's present and not already set up; returns the ones installed. */
    private fun setUp(origin: String): List<String> {
        val added = mutableListOf<String>()

        // Because && short-circuits, the installer runs only when the command is absent and node's
        // major version is 18 or higher.
        if (!has("cybetra") && hasNode() && install(cliInstaller(origin))) {
            added += "your terminal (cybetra)"
        }

        for ((cli, name) in EDITORS) {
            // Editors whose CLI is absent, or that already list the extension, are skipped. The
            // rest are tried in list order.
            if (!has(cli) || hasExtension(cli)) continue
            if (install(extensionInstaller(origin, cli))) added += name
        }
        return added
    }

    private fun has(command: String): Boolean =
        shell(
            if (windows) "if (Get-Command $command -ErrorAction SilentlyContinue) { '$YES' }"
            else "command -v $command >/dev/null 2>&1 && echo $YES",
        )

    private fun hasNode(): Boolean =
        shell(
            if (windows) {
                "if ((Get-Command node -ErrorAction SilentlyContinue) -and " +
                    "[int]((node -p 'process.versions.node').Split('.')[0]) -ge 18) { '$YES' }"
            } else {
                "command -v node >/dev/null 2>&1 && " +
                    "[ \"\$(node -p 'process.versions.node.split(\".\")[0]')\" -ge 18 ] && echo $YES"
            },
        )

    private fun hasExtension(cli: String): Boolean =
        shell(
            if (windows) "if (($cli --list-extensions) -contains '$EXTENSION_ID') { '$YES' }"
            else "$cli --list-extensions 2>/dev/null | grep -qix '$EXTENSION_ID' && echo $YES",
        )

    private fun cliInstaller(origin: String): String =
        if (windows) "irm $origin/downloads/install.ps1 | iex"
        else "curl -fsSL $origin/downloads/install.sh | bash"

    private fun extensionInstaller(origin: String, cli: String): String =
        if (windows) "\$env:CYBETRA_EDITOR_CLI='$cli'; irm $origin/downloads/install-vscode.ps1 | iex"
        else "curl -fsSL $origin/downloads/install-vscode.sh | CYBETRA_EDITOR_CLI=$cli bash"

    /** Installers get a much longer timeout than the probes. */
    private fun install(script: String): Boolean =
        shell(
            script + " " + if (windows) "*> \$null; if (\$?) { '$YES' }"
            else ">/dev/null 2>&1 && echo $YES",
            timeoutSeconds = 180,
        )

    /**
     * Run a snippet and report whether it printed [YES].
     * Bounded, and never throws — a wedged installer must not wedge the launcher.
     */
    private fun shell(script: String, timeoutSeconds: Long = 30): Boolean {
        return runCatching {
            val command = if (windows) {
                listOf("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", script)
            } else {
                // A login shell, so the PATH the user sees in their terminal is the PATH we use.
                listOf(System.getenv("SHELL").orEmpty().ifBlank { "/bin/bash" }, "-ilc", script)
            }
            // stderr is merged so the marker check sees all output. stdin is tied to the null
            // device so a prompting script reads end-of-file instead of waiting.
            val proc = ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectInput(File(if (windows) "NUL" else "/dev/null"))
                .start()

            // Read concurrently so the child can never block on a full pipe while we poll.
            val out = StringBuilder()
            // readText blocks until the child closes its output, so draining on a daemon thread
            // keeps the child from stalling on a full pipe during waitFor.
            val reader = Thread { out.append(proc.inputStream.bufferedReader().readText()) }
                .apply { isDaemon = true; start() }

            // On timeout the child is killed and false is returned without joining the reader.
            if (!proc.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                return@runCatching false
            }
            // out is filled only after readText returns, so if the reader hasn't finished within a
            // second the check sees an empty builder and yields false.
            reader.join(1_000)
            YES in out
        }.getOrDefault(false)
    }
}
