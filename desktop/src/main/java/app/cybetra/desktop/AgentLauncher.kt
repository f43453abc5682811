package app.cybetra.desktop

import app.cybetra.core.CodingAgent
import app.cybetra.core.CodingAgents
import app.cybetra.core.DesktopReport
import app.cybetra.core.Idea
import app.cybetra.core.KeyValueStore
import app.cybetra.platform.appDataDir
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Finds the coding agents installed on this computer and opens one in an
 * interactive terminal, started with a prompt that has it listen for Cybetra.
 *
 * Everything here is best-effort: failures come back as return values and are
 * never thrown.
 */
object AgentLauncher {

    sealed interface Started {
        /** A terminal is open with the agent running. */
        data class Listening(val agent: CodingAgent) : Started

        /** None of the supported agents are installed on this computer. */
        data object NoAgent : Started

        /** The agent is installed but no terminal could be opened for it. */
        data object NoTerminal : Started
    }

    private val osName = (System.getProperty("os.name") ?: "").lowercase()
    private val windows = osName.contains("win")
    private val mac = osName.contains("mac")
    private val home = File(System.getProperty("user.home"))

    /** This computer's name, used in the report and the startup prompt. */
    val machine: String by lazy { machineName() }

    /** This device's id, its name, its OS and which agents it has. */
    fun report(store: KeyValueStore): DesktopReport {
        // The id is created on first use and stored, so later reports reuse it.
        val deviceId = store.get(KEY_DEVICE_ID) ?: UUID.randomUUID().toString().also {
            store.put(KEY_DEVICE_ID, it)
        }
        // Any OS that is neither Windows nor macOS is reported as linux.
        return DesktopReport(
            deviceId,
            machine,
            if (windows) "windows" else if (mac) "mac" else "linux",
            installed().keys.toList(),
        )
    }

    // -- Detection -------------------------------------------------------------

    /** Id -> binary for every agent this computer has, cached briefly. */
    @Volatile private var found: Map<String, File> = emptyMap()

    @Volatile private var scannedAt = 0L

    private const val RESCAN_MS = 5 * 60 * 1000L

    /**
     * Which supported agents are installed, keyed by [CodingAgent.id].
     *
     * The result is cached for [RESCAN_MS] unless [fresh] asks for a rescan.
     */
    fun installed(fresh: Boolean = false): Map<String, File> {
        // With scannedAt at 0, the first call always scans. Concurrent callers may both rescan,
        // but each stores a whole map.
        val stale = System.currentTimeMillis() - scannedAt > RESCAN_MS
        if (fresh || stale) {
            // Agents with no binary found are left out. An empty map means none are installed.
            found = CodingAgents.all.mapNotNull { agent -> find(agent.command)?.let { agent.id to it } }.toMap()
            scannedAt = System.currentTimeMillis()
        }
        return found
    }

    /**
     * Open a terminal with an installed agent running.
     *
     * [asked] selects among the installed agents; [idea] goes into the
     * startup prompt.
     */
    fun start(asked: String?, idea: Idea?): Started {
        // The cache is bypassed so an agent installed moments ago is found.
        val available = installed(fresh = true)
        val agent = CodingAgents.pick(available.keys, asked) ?: return Started.NoAgent
        // This assumes pick returns an id taken from the keys it was given; otherwise getValue
        // throws.
        val binary = available.getValue(agent.id)
        val prompt = CodingAgents.listenPrompt(agent.id, machine, idea)
        return if (openTerminal(agent, binary, prompt)) Started.Listening(agent) else Started.NoTerminal
    }

    // -- Finding binaries ------------------------------------------------------

    /**
     * Where to look for agent binaries: this process's PATH, the login shell's
     * PATH, and the usual user-level and system install locations.
     */
    private fun searchDirs(): List<File> {
        val env = System.getenv()
        val paths = buildList {
            addAll((env["PATH"] ?: env["Path"].orEmpty()).split(File.pathSeparator))
            addAll(loginPath)
            // Where user-level installers put things by hand.
            listOf(
                ".local/bin", ".claude/local", ".npm-global/bin", ".bun/bin",
                ".opencode/bin", ".volta/bin", ".yarn/bin", ".cargo/bin",
            ).forEach { add(File(home, it).path) }

            // Every installed node version's bin, newest name first.
            File(home, ".nvm/versions/node").listFiles()
                ?.sortedByDescending { it.name }
                ?.forEach { add(File(it, "bin").path) }

            if (windows) {
                env["APPDATA"]?.let { add(File(it, "npm").path) }
                env["LOCALAPPDATA"]?.let {
                    add(File(it, "Programs/Antigravity/bin").path)
                }
            } else {
                add("/opt/homebrew/bin")
                add("/usr/local/bin")
                add("/usr/bin")
                add("/snap/bin")
                if (mac) {
                    // Antigravity ships its command inside its app bundle.
                    add("/Applications/Antigravity.app/Contents/Resources/app/bin")
                }
            }
        }
        // Blank entries from empty PATH segments are dropped. distinct keeps the first occurrence,
        // so this process's PATH outranks the login PATH, which outranks the fixed locations.
        return paths.filter { it.isNotBlank() }.distinct().map(::File)
    }

    private fun find(command: String): File? {
        val extensions = if (windows) {
            (System.getenv("PATHEXT") ?: ".EXE;.CMD;.BAT")
                .split(";").filter { it.isNotBlank() }.map { it.lowercase() }
        } else {
            listOf("")
        }
        // Directory order comes before extension order, so an earlier directory wins even with a
        // later PATHEXT extension.
        return searchDirs().firstNotNullOfOrNull { dir ->
            extensions.firstNotNullOfOrNull { ext ->
                File(dir, command + ext).takeIf { it.isFile && (windows || it.canExecute()) }
            }
        }
    }

    /**
     * The user's login-shell PATH.
     *
     * The shell runs as an interactive login shell so its rc files load too.
     * Empty on Windows, on any failure, or when the shell takes longer than
     * ten seconds.
     */
    private val loginPath: List<String> by lazy {
        if (windows) return@lazy emptyList()
        runCatching {
            // When SHELL is unset or blank, /bin/bash is used.
            val shell = env("SHELL").ifBlank { "/bin/bash" }
            val process = ProcessBuilder(shell, "-ilc", "printf 'CYBETRA_PATH=%s\\n' \"\$PATH\"")
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
            var output: String? = null
            // The output is read on its own thread, so a shell that prints more than the pipe
            // buffer holds cannot block before waitFor times out. The thread is a daemon so a
            // stuck read never keeps the JVM alive.
            val reader = Thread { output = process.inputStream.bufferedReader().readText() }
            reader.isDaemon = true
            reader.start()
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@runCatching emptyList<String>()
            }
            // The wait is bounded, so output can still be null here; that falls through to an empty
            // list.
            reader.join(1_000)
            // Only ever trust the value we asked for: any number of startup
            // scripts may print to stdout before or after it.
            output.orEmpty().lines()
                .lastOrNull { it.startsWith("CYBETRA_PATH=") }
                ?.removePrefix("CYBETRA_PATH=")
                ?.split(":")
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun env(name: String): String = System.getenv(name).orEmpty()

    // -- Opening a terminal ----------------------------------------------------

    /** Placeholder for the prompt in [argsFor]; each script puts its own variable there. */
    private const val PROMPT = "\u0000prompt"

    /** The agent's command-line arguments, with [PROMPT] standing for the startup prompt. */
    private fun argsFor(agent: CodingAgent): List<String> = when (agent.id) {
        // Claude Code may run the cybetra command without asking.
        "claude-code" -> listOf(PROMPT, "--allowedTools", "Bash(cybetra:*)")
        "gemini" -> listOf("-i", PROMPT)
        "opencode" -> listOf("--prompt", PROMPT)
        "antigravity" -> listOf("chat", PROMPT)
        else -> listOf(PROMPT)
    }

    /** Write the prompt to a file and a script, then open it in a terminal. */
    private fun openTerminal(agent: CodingAgent, binary: File, prompt: String): Boolean = runCatching {
        val dir = File(appDataDir(), "agents").apply { mkdirs() }
        // Remove scripts and prompts older than a day.
        dir.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1_000L }
            ?.forEach { it.delete() }

        // Base-36 milliseconds keep names short. Two launches in the same millisecond share a name
        // and the later one overwrites.
        val stamp = System.currentTimeMillis().toString(36)
        // The script reads the prompt from this file and then deletes it.
        val promptFile = File(dir, "prompt-$stamp.txt")

        if (windows) {
            // The prompt is written as UTF-8 to match Get-Content -Encoding UTF8 in the script.
            promptFile.writeText(prompt.replace('"', '\''), Charsets.UTF_8)
            val script = File(dir, "listen-$stamp.ps1")
            script.writeText(windowsScript(agent, binary, promptFile), Charsets.UTF_8)
            launchWindows(agent, script)
        } else {
            promptFile.writeText(prompt, Charsets.UTF_8)
            val script = File(dir, "listen-$stamp.sh")
            script.writeText(unixScript(agent, binary, promptFile))
            script.setExecutable(true)
            if (mac) launchMac(script) else launchLinux(agent, script)
        }
    }.getOrDefault(false)

    /**
     * POSIX single-quoting closes the quote, adds an escaped quote and reopens it, so it's becomes
     * 'it'\''s'.
     */
    private fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private fun unixScript(agent: CodingAgent, binary: File, promptFile: File): String {
        // ~/.local/bin and the agent's own directory go ahead of the login PATH.
        val path = (listOf(File(home, ".local/bin").path, binary.parent) + loginPath)
            .distinct().joinToString(":")
        val args = argsFor(agent).joinToString(" ") {
            // Double quotes keep the prompt one argument, with no word splitting or globbing.
            if (it == PROMPT) "\"\$p\"" else quote(it)
        }
        return """
            |#!/bin/sh
            |# Cybetra: ${agent.name}, listening for you. Close this window to stop it.
            |export PATH=${quote(path)}:"${"$"}PATH"
            |cd "${"$"}HOME" || true
            |p="${"$"}(cat ${quote(promptFile.path)})"
            |rm -f ${quote(promptFile.path)}
            |${quote(binary.path)} $args
            |echo
            |echo "${agent.name} stopped. Press Enter to close this window."
            |read _
            |
        """.trimMargin()
    }

    /**
     * Inside a PowerShell single-quoted string a quote is doubled, so O'Brien becomes 'O''Brien'.
     */
    private fun psQuote(value: String): String = "'" + value.replace("'", "''") + "'"

    private fun windowsScript(agent: CodingAgent, binary: File, promptFile: File): String {
        val args = argsFor(agent).joinToString(" ") {
            if (it == PROMPT) "\$p" else psQuote(it)
        }
        return """
            |# Cybetra: ${agent.name}, listening for you. Close this window to stop it.
            |${'$'}Host.UI.RawUI.WindowTitle = ${psQuote("${agent.name} · Cybetra")}
            |${'$'}env:Path = ${psQuote("${File(home, ".local\\bin").path};${binary.parent};")} + ${'$'}env:Path
            |Set-Location ${'$'}HOME
            |${'$'}p = Get-Content -Raw -Encoding UTF8 ${psQuote(promptFile.path)}
            |Remove-Item ${psQuote(promptFile.path)}
            |& ${psQuote(binary.path)} $args
            |
        """.trimMargin()
    }

    private fun launchWindows(agent: CodingAgent, script: File): Boolean {
        // -NoExit keeps the window open after the agent exits. -ExecutionPolicy Bypass applies
        // only to this process, so the unsigned script can run.
        val powershell = listOf(
            "powershell.exe", "-NoExit", "-NoLogo", "-NoProfile",
            "-ExecutionPolicy", "Bypass", "-File", script.path,
        )
        // A Windows Terminal tab when it is installed, otherwise a console
        // opened through cmd's `start`.
        val wt = System.getenv("LOCALAPPDATA")
            ?.let { File(it, "Microsoft/WindowsApps/wt.exe") }
            ?.takeIf { it.exists() }
        val command = if (wt != null) {
            // wt new-tab runs everything after its own options as the tab's command line.
            listOf(wt.path, "new-tab", "--title", "${agent.name} · Cybetra") + powershell
        } else {
            // The first quoted argument to start is taken as the window title, so this one is
            // needed before the command.
            listOf("cmd.exe", "/c", "start", "\"${agent.name} · Cybetra\"") + powershell
        }
        return spawn(command)
    }

    private fun launchMac(script: File): Boolean {
        // Terminal.app runs the script through `sh`.
        val escaped = "sh ${quote(script.path)}".replace("\\", "\\\\").replace("\"", "\\\"")
        return spawn(
            listOf(
                "osascript",
                "-e", "tell application \"Terminal\" to do script \"$escaped\"",
                "-e", "tell application \"Terminal\" to activate",
            ),
        )
    }

    private fun launchLinux(agent: CodingAgent, script: File): Boolean {
        val title = "${agent.name} · Cybetra"
        // Tried in order; the first emulator that launches wins.
        val terminals = listOf(
            "x-terminal-emulator" to listOf("-e", "sh", script.path),
            "gnome-terminal" to listOf("--title", title, "--", "sh", script.path),
            "ptyxis" to listOf("--new-window", "-x", "sh ${quote(script.path)}"),
            "konsole" to listOf("-p", "tabtitle=$title", "-e", "sh", script.path),
            "xfce4-terminal" to listOf("--title", title, "-x", "sh", script.path),
            "kitty" to listOf("--title", title, "sh", script.path),
            "alacritty" to listOf("--title", title, "-e", "sh", script.path),
            "xterm" to listOf("-T", title, "-e", "sh", script.path),
        )
        // Each emulator is looked up with the same directories as the agents, so one that is
        // missing is skipped without spawning.
        for ((terminal, args) in terminals) {
            val bin = find(terminal) ?: continue
            if (spawn(listOf(bin.path) + args)) return true
        }
        return false
    }

    /** Start a detached process. False means the terminal could not be opened. */
    private fun spawn(command: List<String>): Boolean = runCatching {
        val process = ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Still running after the wait, or exited cleanly, counts as launched.
        val exitedEarly = process.waitFor(1_500, TimeUnit.MILLISECONDS)
        // An exit within 1.5 seconds counts only if the code is 0, since many terminals hand off
        // to a server and return at once. Each failed attempt can cost up to 1.5 seconds.
        !exitedEarly || process.exitValue() == 0
    }.getOrDefault(false)

    // -- Naming the computer ----------------------------------------------------

    private fun machineName(): String {
        val name = when {
            mac -> command("scutil", "--get", "ComputerName")
            else -> null
        } ?: runCatching { InetAddress.getLocalHost().hostName }
            .getOrNull()
            ?.substringBefore('.')
            ?: System.getenv("COMPUTERNAME")
            ?: System.getenv("HOSTNAME")

        // A blank name or "localhost" says nothing about the computer, so the OS-specific fallback
        // is used instead.
        return name?.trim()?.takeIf { it.isNotEmpty() && it != "localhost" }
            ?: if (mac) "Your Mac" else if (windows) "Your Windows PC" else "Your Linux computer"
    }

    private fun command(vararg args: String): String? = runCatching {
        val process = ProcessBuilder(*args).redirectErrorStream(true).start()
        if (!process.waitFor(3, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        process.inputStream.bufferedReader().readText().trim()
            .takeIf { process.exitValue() == 0 && it.isNotEmpty() }
    }.getOrNull()

    private const val KEY_DEVICE_ID = "desktop.deviceId"

    // -- OS notification --------------------------------------------------------

    /**
     * Show [title]/[body] as an OS notification through `notify-send`, on
     * Linux only.
     *
     * Returns false on Windows and macOS, or when the helper cannot be
     * started. It does not wait for the helper to finish.
     */
    fun notifyNative(title: String, body: String): Boolean = when {
        // Only Linux is attempted. Success means notify-send started, not that a notification
        // appeared.
        windows || mac -> false
        else -> runCatching {
            ProcessBuilder(
                "notify-send",
                "--app-name=Cybetra",
                "--hint=string:desktop-entry:cybetra",
                title,
                body,
            )
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            true
        }.getOrDefault(false)
    }
}
