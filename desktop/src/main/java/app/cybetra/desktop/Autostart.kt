package app.cybetra.desktop

import java.io.File

/**
 * "Start on login". Registers the OS's own auto-start hook: HKCU Run key
 * (Windows), LaunchAgent plist (macOS), or an XDG autostart .desktop (Linux).
 * All entries live in the current user's scope.
 *
 * The command launched is the app itself, started with `--hidden`.
 */
object Autostart {
    private val os = System.getProperty("os.name").lowercase()
    private val home = System.getProperty("user.home")
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    fun isEnabled(): Boolean = when {
        // reg query exits 0 only when the Cybetra value exists; failure to start reg yields -1,
        // read as disabled.
        os.contains("win") -> exec("reg", "query", RUN_KEY, "/v", "Cybetra") == 0
        os.contains("mac") -> macPlist().exists()
        else -> linuxEntry().exists()
    }

    /** Enable/disable auto-start, launching [appPath] with --hidden. */
    fun set(enabled: Boolean, appPath: String) {
        when {
            os.contains("win") -> if (enabled) {
                // The quotes keep a path with spaces as one program; the runtime wraps the whole
                // value in quotes of its own, so they are escaped with a backslash to reach reg.
                // /f overwrites an existing value without prompting.
                exec("reg", "add", RUN_KEY, "/v", "Cybetra", "/t", "REG_SZ",
                    "/d", "\\\"$appPath\\\" --hidden", "/f")
            } else {
                exec("reg", "delete", RUN_KEY, "/v", "Cybetra", "/f")
            }
            os.contains("mac") -> {
                if (enabled) {
                    // mkdirs covers a missing folder; writeText replaces any earlier entry, so
                    // enabling again updates the path.
                    macPlist().apply { parentFile.mkdirs(); writeText(plist(appPath)) }
                } else {
                    macPlist().delete()
                }
            }
            else -> if (enabled) {
                linuxEntry().apply { parentFile.mkdirs(); writeText(desktopEntry(appPath)) }
            } else {
                linuxEntry().delete()
            }
        }
    }

    private fun linuxEntry(): File {
        val cfg = System.getenv("XDG_CONFIG_HOME") ?: "$home/.config"
        return File(cfg, "autostart/cybetra.desktop")
    }

    private fun macPlist(): File =
        File(home, "Library/LaunchAgents/app.cybetra.desktop.plist")

    private fun desktopEntry(path: String) = """
        [Desktop Entry]
        Type=Application
        Name=Cybetra
        Comment=Same ideas, everywhere you think
        Exec="$path" --hidden
        X-GNOME-Autostart-enabled=true
        NoDisplay=true
    """.trimIndent() + "\n"

    /**
     * ProgramArguments passes the path as its own array element, so it needs no quoting.
     */
    private fun plist(path: String) = """
        <?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        <plist version="1.0"><dict>
          <key>Label</key><string>app.cybetra.desktop</string>
          <key>ProgramArguments</key><array><string>$path</string><string>--hidden</string></array>
          <key>RunAtLoad</key><true/>
        </dict></plist>
    """.trimIndent() + "\n"

    // Runs the command, drains its output, and returns the exit code (-1 on failure).
    private fun exec(vararg cmd: String): Int = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is read to end of stream before waiting, so a child that fills the pipe buffer
        // cannot block and leave waitFor hanging.
        p.inputStream.readAllBytes(); p.waitFor()
    }.getOrDefault(-1)
}
