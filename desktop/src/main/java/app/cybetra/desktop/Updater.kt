package app.cybetra.desktop

import app.cybetra.core.AppUpdates
import app.cybetra.core.UpdateStatus
import app.cybetra.core.Updates
import app.cybetra.platform.appDataDir
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Updates Cybetra through the package this app was installed from
 * (msi/dmg/deb/rpm): it reads the release manifest, downloads and verifies
 * the package for this system, and hands it to a detached installer that
 * waits for this process to exit before applying it. A copy that wasn't
 * installed from a package can't update itself, and says so.
 */
class Updater(private val origin: String, private val appPath: String?, private val scope: CoroutineScope) : AppUpdates {
    private val os = System.getProperty("os.name").lowercase()
    private val current = System.getProperty("jpackage.app-version")
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15)).build()
    private val dir = File(appDataDir(), "updates")

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    override val status: StateFlow<UpdateStatus> = _status
    /** Set once an update is downloaded *and verified*. */
    private val _ready = MutableStateFlow<Updates.Release?>(null)
    val ready: StateFlow<Updates.Release?> = _ready
    /** Held through a check, so a manual one and the periodic one don't download over each other. */
    private val checking = Mutex()

    /** The artifact for this system, or null when it can't update itself.
     *  Probed once, on first use. */
    private val platform by lazy {
        when {
            // A null appPath or a version that Updates.isVersion rejects counts as a development
            // build.
            appPath == null || !Updates.isVersion(current) -> null
            os.contains("win") -> "windows"
            os.contains("mac") -> {
                val arch = System.getProperty("os.arch").lowercase()
                if (arch == "aarch64" || arch == "arm64") "mac" else "mac-intel"
            }
            // Exit code 0 means the package manager knows the cybetra package, so the copy came
            // from that package.
            exec("dpkg-query", "-W", "cybetra") == 0 -> "linux-deb"
            exec("rpm", "-q", "cybetra") == 0 -> "linux-rpm"
            else -> null
        }
    }

    /** A manual check, outside the periodic loop. */
    override fun check() {
        scope.launch(Dispatchers.IO) {
            if (!canUpdate()) return@launch
            runCatching { checking.withLock { checkOnce() } }
        }
    }

    /** Applies a ready update on the user's say-so. If it can't be started,
     *  the status becomes Failed when a release was ready, Idle otherwise. */
    override fun install() {
        scope.launch {
            _status.value = UpdateStatus.Installing
            // Failed is shown only when a release was ready; otherwise the status falls back to
            // Idle.
            if (!installReady()) _status.value = _ready.value?.let {
                UpdateStatus.Failed("this computer didn't let Cybetra install it. Get it from updates.example/everywhere.")
            } ?: UpdateStatus.Idle
        }
    }

    private fun canUpdate(): Boolean {
        if (platform != null) return true
        _status.value = UpdateStatus.Managed(
            if (appPath != null && Updates.isVersion(current))
                "This copy wasn't installed from a Cybetra package, so it can't update itself. The latest is at updates.example/everywhere."
            else
                "A development build: it doesn't update itself.",
        )
        return false
    }

    /**
     * True when this copy can apply the new version without asking: always
     * on Windows, and on macOS when the folder holding the bundle is
     * writable.
     */
    val installsQuietly: Boolean
        get() = when {
            platform == "windows" -> true
            // The bundle is replaced in place, so its folder must be writable.
            platform?.startsWith("mac") == true -> macBundle()?.parentFile?.canWrite() == true
            else -> false
        }

    /** The periodic loop: first look 90 s after launch and every 6 h. */
    suspend fun run() {
        if (!canUpdate()) return
        delay(90_000)
        while (true) {
            runCatching { checking.withLock { checkOnce() } }
            delay(6 * 3_600_000L)
        }
    }

    private suspend fun checkOnce() = withContext(Dispatchers.IO) {
        val target = platform ?: return@withContext
        // A background recheck leaves a Ready status in place, so a pending update prompt isn't
        // replaced by Checking.
        if (_status.value !is UpdateStatus.Ready) _status.value = UpdateStatus.Checking
        val manifest = try {
            get("$origin/api/v1/releases", HttpResponse.BodyHandlers.ofString()).body()
        } catch (e: Exception) {
            // Status is set before rethrowing; both callers wrap this in runCatching, so the
            // periodic loop keeps going after a failure.
            _status.value = UpdateStatus.Failed("no connection to updates.example."); throw e
        }
        val release = Updates.newer(manifest, target, current)
        if (release == null) {
            _status.value = UpdateStatus.UpToDate(System.currentTimeMillis()); return@withContext
        }

        val file = File(dir, release.file)
        // A payload already on disk that still matches the manifest's size and hash is reused
        // without downloading again.
        if (!verified(file, release)) {
            _status.value = UpdateStatus.Downloading(release.version)
            dir.mkdirs()
            // Removes older payloads, leftover .part files and apply scripts, so only one payload
            // is kept.
            dir.listFiles()?.forEach { it.delete() }
            // The download goes to a .part name and takes the real name only after it verifies.
            val part = File(dir, release.file + ".part")
            try {
                get("$origin/download/$target", HttpResponse.BodyHandlers.ofFile(part.toPath()))
            } catch (e: Exception) {
                _status.value = UpdateStatus.Failed("the download stopped. Try again in a moment."); throw e
            }
            if (!verified(part, release)) {
                part.delete(); _status.value = UpdateStatus.Failed("the download didn't check out, so it wasn't kept."); return@withContext
            }
            part.renameTo(file)
        }
        _ready.value = release
        _status.value = UpdateStatus.Ready(release.version, Updates.notes(manifest))
    }

    /** Hands the verified payload to a detached installer and exits the
     *  process once the apply is underway; returns false otherwise. */
    suspend fun installReady(): Boolean = withContext(Dispatchers.IO) {
        val release = _ready.value ?: return@withContext false
        // Verified again here because the file may have changed on disk since the check.
        val file = File(dir, release.file).takeIf { verified(it, release) } ?: return@withContext false
        val pid = ProcessHandle.current().pid()
        dir.mkdirs()
        // exitProcess(0) runs only when the installer started, which lets the waiting script
        // proceed.
        when (platform) {
            "windows" -> windows(file, pid)
            "mac", "mac-intel" -> mac(file, pid)
            "linux-deb", "linux-rpm" -> linux(file, pid)
            else -> false
        }.also { if (it) exitProcess(0) }
    }

    private fun windows(msi: File, pid: Long): Boolean {
        // The script waits for this process to exit, installs the MSI quietly
        // and relaunches the app; the VBScript starts it without a console
        // window.
        val script = File(dir, "apply.cmd").apply {
            // cmd.exe scripts need CRLF line endings, so each newline is rewritten. The tasklist
            // loop polls once a second while the PID is alive.
            writeText(
                """
                @echo off
                :wait
                tasklist /FI "PID eq $pid" 2>nul | find "$pid" >nul && (timeout /t 1 /nobreak >nul & goto wait)
                msiexec /i "${msi.absolutePath}" /qn /norestart
                start "" "$appPath" --hidden
                """.trimIndent().replace("\n", "\r\n") + "\r\n",
            )
        }
        val launcher = File(dir, "apply.vbs").apply {
            // Window style 0 hides the window, and False means don't wait. The tripled quotes keep
            // a path with spaces as one argument.
            writeText("CreateObject(\"WScript.Shell\").Run \"\"\"${script.absolutePath}\"\"\", 0, False\r\n")
        }
        return start("wscript.exe", launcher.absolutePath)
    }

    private fun mac(dmg: File, pid: Long): Boolean {
        val bundle = macBundle() ?: return false
        // The swap has to create and delete entries next to the bundle.
        if (!bundle.parentFile.canWrite()) return false
        val script = File(dir, "apply.sh").apply {
            // The new bundle is copied to a .new name first, so a failed copy leaves the old one
            // in place. The app is reopened even if the mount fails.
            writeText(
                """
                #!/bin/sh
                while kill -0 $pid 2>/dev/null; do sleep 0.3; done
                m="${'$'}(mktemp -d)"
                if hdiutil attach -nobrowse -quiet -mountpoint "${'$'}m" ${dmg.absolutePath.shellQuote()}; then
                  rm -rf ${"${bundle.path}.new".shellQuote()}
                  cp -R "${'$'}m/Cybetra.app" ${"${bundle.path}.new".shellQuote()} && rm -rf ${bundle.path.shellQuote()} && mv ${"${bundle.path}.new".shellQuote()} ${bundle.path.shellQuote()}
                  hdiutil detach -quiet "${'$'}m"
                  xattr -dr com.apple.quarantine ${bundle.path.shellQuote()} 2>/dev/null
                fi
                open ${bundle.path.shellQuote()} --args --hidden
                """.trimIndent() + "\n",
            )
        }
        return start("/bin/sh", script.absolutePath)
    }

    private fun linux(pkg: File, pid: Long): Boolean {
        // On rpm systems, rpm -U --replacepkgs is used when dnf isn't on the PATH.
        val install = if (platform == "linux-deb") listOf("apt-get", "install", "-y", pkg.absolutePath)
        else listOf("dnf", "install", "-y", pkg.absolutePath).takeIf { isOnPath("dnf") }
            ?: listOf("rpm", "-U", "--replacepkgs", pkg.absolutePath)

        // The install runs as root through pkexec; the relaunch then waits
        // for this process to exit.
        if (!isOnPath("pkexec") || exec("pkexec", "env", "DEBIAN_FRONTEND=noninteractive", *install.toTypedArray()) != 0) return false

        // This point is reached only after pkexec exited 0.
        return start(
            "/bin/sh", "-c",
            "while kill -0 $pid 2>/dev/null; do sleep 0.3; done; exec ${appPath!!.shellQuote()} --hidden",
        )
    }

    /** The .app this copy runs from, or null when it isn't in one. */
    private fun macBundle(): File? = appPath?.let { File(it).absoluteFile.parentFile?.parentFile?.parentFile }
        ?.takeIf { it.name.endsWith(".app") }

    private fun verified(file: File, release: Updates.Release): Boolean {
        // A wrong size is rejected without reading the file.
        if (!file.isFile || file.length() != release.size) return false
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buf = ByteArray(65536); while (true) {
            val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n)
        } }
        // Each byte becomes two lowercase hex digits, e.g. 0x0a → "0a". The expected hash is
        // lowercased to match.
        return md.digest().joinToString("") { "%02x".format(it) } == release.sha256.lowercase()
    }

    private fun <T> get(url: String, body: HttpResponse.BodyHandler<T>): HttpResponse<T> {
        val res = http.send(
            HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMinutes(10))
                .header("User-Agent", "Cybetra-desktop/$current").build(), body,
        )
        // A non-200 response throws IllegalStateException, which the callers' catch blocks treat
        // like a network error.
        check(res.statusCode() == 200) { "HTTP ${res.statusCode()} for $url" }
        return res
    }

    /** Starts a detached child with its stdout+stderr written to apply.log;
     *  false if it couldn't be started. */
    private fun start(vararg cmd: String): Boolean = runCatching {
        ProcessBuilder(*cmd).redirectErrorStream(true).redirectOutput(File(dir, "apply.log")).start()
    }.isSuccess

    private fun isOnPath(name: String) = exec("sh", "-c", "command -v $name") == 0

    /**
     * Returns -1 when the command can't be started, for example when it isn't installed.
     */
    private fun exec(vararg cmd: String): Int = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Draining the merged output keeps the child from blocking on a full pipe before waitFor.
        p.inputStream.readAllBytes()
        p.waitFor()
    }.getOrDefault(-1)

    /**
     * Each ' closes the quote, adds an escaped quote and reopens, e.g. it's → 'it'\''s'.
     */
    private fun String.shellQuote() = "'" + replace("'", "'\\''") + "'"
}
