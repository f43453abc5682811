package app.cybetra.desktop

import app.cybetra.core.Pad
import app.cybetra.core.ReplyNotice
import app.cybetra.platform.appDataDir
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fetches replies recorded for this folder and shows them as desktop
 * notifications, with an "Open" action that calls back into the app.
 */
object ReplyAlerts {
    /** Client name sent with reply fetches. */
    private const val CLIENT = "desktop"

    /**
     * Computed once when the object is first used; both checks are substring matches on the
     * lowercased name.
     */
    private val os = System.getProperty("os.name").lowercase()
    private val linux = os.contains("linux")
    private val mac = os.contains("mac")

    /**
     * Poll the folder's replies forever and hand each one to [announce].
     * Waits 5s while no session exists. After a fetch that came back empty
     * in under 2s the next fetch waits 15s; otherwise it follows at once.
     * Fetch failures count as an empty result.
     */
    suspend fun run(pad: Pad, announce: (ReplyNotice) -> Unit) {
        while (true) {
            if (pad.state.value.session == null) {
                delay(5_000)
                continue
            }
            // The timestamp is taken before the fetch, so the 2s test measures how long the fetch
            // took.
            val asked = System.currentTimeMillis()
            // Failures must never kill notifications, but cancellation has
            // to propagate.
            val notices = try {
                pad.replies(50, CLIENT)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                emptyList()
            }
            // An exception thrown by announce is not caught here and ends run.
            notices.forEach(announce)
            // Example: an empty or failed reply after 300 ms waits 15s, but an empty reply after
            // 2.5 s is fetched again at once.
            if (notices.isEmpty() && System.currentTimeMillis() - asked < 2_000L) {
                delay(15_000)
            }
        }
    }

    /**
     * Shows [notice] through notify-send (Linux only). Returns whether the
     * notifier process could be started; [onOpen] runs when the "Open"
     * action is picked.
     */
    suspend fun showNative(notice: ReplyNotice, onOpen: () -> Unit): Boolean {
        // Other platforms get false so the caller can show the notice another way.
        if (!linux) return false
        val icon = iconFile()
        return withContext(Dispatchers.IO) {
            runCatching {
                val cmd = buildList {
                    addAll(listOf("notify-send", "--app-name=Cybetra", "--urgency=normal", "--category=im.received"))
                    if (icon != null) add("--icon=${icon.path}")
                    addAll(listOf(
                        "--hint=string:desktop-entry:cybetra",
                        // `--action` makes notify-send print the identifier
                        // of the action picked, and `--wait` blocks until
                        // the notification closes.
                        "--action=open=Open",
                        "--wait",
                        notice.title,
                        notice.body.ifBlank { "Open the idea to read it." },
                    ))
                }
                val process = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                // The sound plays only once notify-send has started; if start throws, there is no
                // sound and the result is false.
                chime()
                // Waits for the notifier's answer off the caller's thread.
                Thread {
                    // Because of --wait, this returns only when the notification closes. Closing
                    // it without picking Open never matches "open", and onOpen runs on this
                    // thread.
                    val picked = process.inputStream.bufferedReader().readLines().lastOrNull()?.trim()
                    if (picked == "open") onOpen()
                }.apply { isDaemon = true }.start()
                // True means the process started, not that the notification was seen or clicked.
                true
            }.getOrDefault(false)
        }
    }

    /** Audible cue for tray alerts; plays only on macOS. */
    fun chimeForTray() { if (mac) runCatching { ProcessBuilder("afplay", "/System/Library/Sounds/Glass.aiff").start() } }

    /**
     * The reply sound: canberra-gtk-play first, and if that cannot be
     * started, the freedesktop theme's message-new-instant.oga through paplay.
     */
    internal fun chime() {
        val oga = "/usr/share/sounds/freedesktop/stereo/message-new-instant.oga"
        // The fallback runs only if canberra-gtk-play cannot be launched, not if it exits with an
        // error.
        runCatching { ProcessBuilder("canberra-gtk-play", "--id=message-new-instant", "--description=Cybetra reply").start() }
            .onFailure {
                try { if (File(oga).isFile) ProcessBuilder("paplay", oga).start() } catch (_: Throwable) {}
            }
    }

    /**
     * Any failure yields null, and the notification is sent without an icon.
     */
    private fun iconFile(): File? = try {
        val file = File(appDataDir(), "notify-icon.png")
        // Copied once; an existing file is reused as is.
        if (!file.isFile) {
            val bytes = ReplyAlerts::class.java.getResourceAsStream("/tray.png")?.use { it.readBytes() } ?: return null
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        file
    } catch (_: Throwable) { null }
}
