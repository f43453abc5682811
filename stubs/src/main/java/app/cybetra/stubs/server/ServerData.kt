/*
 * STAND-IN for the Cybetra service's data (the real service belongs to the product's maker and
 * cannot be had here): accounts, sign-in codes and sessions, ideas, per-device settings,
 * hand-offs, threads and the ads table, all in memory and optionally saved as one JSON file.
 * The JSON shapes match what app.cybetra.api.HttpPadApi reads (app.cybetra.core's Model.kt).
 */
package app.cybetra.stubs.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Serializable data class Att(val kind: String, val path: String, val mime: String)

@Serializable data class IdeaOut(
    val id: String, val body: String, val attachments: List<Att>,
    val createdAt: Long, val updatedAt: Long, val threadUnread: Boolean,
)

@Serializable data class DeviceSettings(val pinned: List<String> = emptyList(), val stopKey: String = "F9", val bubbleOpacity: Float = 0.92f)
@Serializable data class Appearance(val privateMode: Boolean = false)
@Serializable data class Report(val deviceId: String, val machine: String, val os: String, val agents: List<String>)
@Serializable data class Handoff(val id: String = "", val kind: String, val ideaId: String = "", val agent: String = "")
@Serializable data class Message(val id: String, val author: String, val text: String, val at: Long, val mine: Boolean, val seq: Long = 0)
@Serializable data class Notice(val ideaId: String, val title: String, val body: String)
@Serializable data class Ad(val id: String, val title: String, val text: String, val url: String)
@Serializable data class PadOut(val email: String, val ideas: List<IdeaOut>, val device: DeviceSettings, val appearance: Appearance)
@Serializable data class DeviceOut(val id: String, val label: String, val report: Report?)

/** A change to this device's settings: whichever fields are set. */
@Serializable data class DeviceChange(
    val pin: String? = null, val unpin: String? = null,
    val stopKey: String? = null, val bubbleOpacity: Float? = null,
)

@Serializable class IdeaRec(
    val id: String, var body: String, var attachments: List<Att>, val createdAt: Long, var updatedAt: Long,
    val thread: MutableList<Message> = mutableListOf(),
)

@Serializable class DeviceRec(
    val id: String, val label: String, var settings: DeviceSettings = DeviceSettings(),
    var report: Report? = null, val pending: MutableList<Handoff> = mutableListOf(),
)

@Serializable class Account(
    val ideas: MutableList<IdeaRec> = mutableListOf(),
    var appearance: Appearance = Appearance(),
    val devices: MutableMap<String, DeviceRec> = mutableMapOf(),
    /** Idea id → the last thread message (by seq) the account has read. */
    val read: MutableMap<String, Long> = mutableMapOf(),
)

/** [since]: replies after this seq are new to the session; [cursors]: per client, what it was last given. */
@Serializable class SessionRec(
    val email: String, val device: String, val expiresAt: Long, val since: Long,
    val cursors: MutableMap<String, Long> = mutableMapOf(),
)

@Serializable class Data(
    val accounts: MutableMap<String, Account> = mutableMapOf(),
    val sessions: MutableMap<String, SessionRec> = mutableMapOf(),
    /** Client ("desktop", "web", …) → its ad. Empty unless someone puts one there. */
    val ads: MutableMap<String, Ad> = mutableMapOf(),
    /** Uploaded file id → its MIME type; the bytes sit in the files folder. */
    val files: MutableMap<String, String> = mutableMapOf(),
    var seq: Long = 0,
)

class HttpError(val status: Int, message: String) : Exception(message)

/**
 * The service's rules over [Data]. Every call holds one lock; the long polls wait on it for a
 * change, at most [holdMs].
 */
class ServerData(
    private val file: File?,
    private val holdMs: Long,
    private val sessionMs: Long,
    private val log: (String) -> Unit,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val random = SecureRandom()
    /** E-mail → (code, valid until). Not saved: a restart asks for a new code. */
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    @Volatile var stopped = false
    private val data: Data = file?.takeIf { it.isFile }?.let { json.decodeFromString(Data.serializer(), it.readText()) } ?: Data()

    private fun id(bytes: Int = 9) = ByteArray(bytes).also(random::nextBytes)
        .joinToString("") { "%02x".format(it) }

    private fun <T> edit(block: () -> T): T = lock.withLock {
        block().also {
            file?.let { f ->
                val tmp = File(f.path + ".tmp")
                tmp.writeText(json.encodeToString(Data.serializer(), data))
                tmp.renameTo(f)
            }
            changed.signalAll()
        }
    }

    /** Waits, holding the lock, until [ready] gives something or the hold runs out. */
    private fun <T> hold(ready: () -> List<T>): List<T> {
        var left = TimeUnit.MILLISECONDS.toNanos(holdMs)
        var got = ready()
        while (got.isEmpty() && left > 0 && !stopped) {
            left = changed.awaitNanos(left)
            got = ready()
        }
        return got
    }

    fun wake() = lock.withLock { changed.signalAll() }

    // -- sign-in ------------------------------------------------------------------------------

    fun sendCode(email: String) = lock.withLock {
        if (!email.contains('@')) throw HttpError(400, "That doesn't look like an e-mail address.")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[email.lowercase()] = code to System.currentTimeMillis() + 10 * 60_000
        // Stands in for the e-mail the real service sends.
        log("Sign-in code for $email: $code")
    }

    fun verify(email: String, code: String, label: String): Pair<String, String> = edit {
        val mail = email.lowercase()
        val (want, until) = codes[mail] ?: throw HttpError(401, "That code is wrong or has expired.")
        if (want != code || System.currentTimeMillis() > until) throw HttpError(401, "That code is wrong or has expired.")
        codes.remove(mail)
        val account = data.accounts.getOrPut(mail) { Account() }
        val device = DeviceRec(id(6), label.ifBlank { "Desktop" })
        account.devices[device.id] = device
        val key = id(24)
        data.sessions[key] = SessionRec(mail, device.id, System.currentTimeMillis() + sessionMs, data.seq)
        key to mail
    }

    /** The session for [key], or 401 when it is unknown, revoked or expired. */
    fun session(key: String?): SessionRec = lock.withLock {
        data.sessions[key ?: ""]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw HttpError(401, "Sign in again.")
    }

    fun signOut(key: String) { edit { data.sessions.remove(key) } }

    // -- the pad ------------------------------------------------------------------------------

    private fun account(s: SessionRec) = data.accounts.getOrPut(s.email) { Account() }
    private fun device(s: SessionRec) = account(s).devices.getOrPut(s.device) { DeviceRec(s.device, "Desktop") }
    private fun idea(s: SessionRec, id: String) =
        account(s).ideas.firstOrNull { it.id == id } ?: throw HttpError(404, "No such idea.")

    private fun out(a: Account, i: IdeaRec) = IdeaOut(
        i.id, i.body, i.attachments, i.createdAt, i.updatedAt,
        threadUnread = i.thread.any { !it.mine && it.seq > (a.read[i.id] ?: 0) },
    )

    fun pad(s: SessionRec): PadOut = lock.withLock {
        val a = account(s)
        // Newest change first; on a tie the later idea first, as a client that just added it has them.
        PadOut(s.email, a.ideas.asReversed().sortedByDescending { it.updatedAt }.map { out(a, it) }, device(s).settings, a.appearance)
    }

    fun find(s: SessionRec, id: String): IdeaOut = lock.withLock { out(account(s), idea(s, id)) }

    fun capture(s: SessionRec, body: String, attachments: List<Att>): IdeaOut = edit {
        val now = System.currentTimeMillis()
        val rec = IdeaRec(id(6), body, attachments, now, now)
        account(s).ideas += rec
        out(account(s), rec)
    }

    fun editIdea(s: SessionRec, id: String, body: String): IdeaOut = edit {
        idea(s, id).apply { this.body = body; updatedAt = System.currentTimeMillis() }.let { out(account(s), it) }
    }

    fun changeDevice(s: SessionRec, c: DeviceChange): DeviceSettings = edit {
        val d = device(s)
        var pinned = d.settings.pinned
        c.pin?.let { if (it !in pinned) pinned = pinned + it }
        c.unpin?.let { pinned = pinned - it }
        d.settings = d.settings.copy(
            pinned = pinned,
            stopKey = c.stopKey ?: d.settings.stopKey,
            bubbleOpacity = c.bubbleOpacity?.coerceIn(0.2f, 1f) ?: d.settings.bubbleOpacity,
        )
        d.settings
    }

    fun setAppearance(s: SessionRec, a: Appearance): Appearance = edit { account(s).appearance = a; a }

    fun addFile(mime: String): String = edit { id(12).also { data.files[it] = mime } }
    fun fileType(id: String): String? = lock.withLock { data.files[id] }

    // -- devices and hand-offs ----------------------------------------------------------------

    fun devices(s: SessionRec): List<DeviceOut> = lock.withLock {
        account(s).devices.values.map { DeviceOut(it.id, it.label, it.report) }
    }

    /** Keeps [report] on the session's device and hands over its pending hand-offs, each once. */
    fun takeHandoffs(s: SessionRec, report: Report): List<Handoff> = lock.withLock {
        edit { device(s).report = report }
        hold { device(s).pending.toList() }.also { if (it.isNotEmpty()) edit { device(s).pending.removeAll(it) } }
    }

    /** As the web app does: asks desktop [target] (its id, or the id it reports) to pin or listen. */
    fun addHandoff(s: SessionRec, target: String, h: Handoff): Handoff = edit {
        if (h.kind !in setOf("pin", "listen")) throw HttpError(400, "Kind is pin or listen.")
        val d = account(s).devices.values.firstOrNull { it.id == target || it.report?.deviceId == target }
            ?: throw HttpError(404, "No such device.")
        h.copy(id = id(6)).also { d.pending += it }
    }

    // -- threads and replies ------------------------------------------------------------------

    fun thread(s: SessionRec, id: String): List<Message> = lock.withLock { idea(s, id).thread.toList() }

    /** Posts as the account, or, given an [author], as someone else (as the web app does for others). */
    fun post(s: SessionRec, id: String, text: String, author: String?): Message = edit {
        if (text.isBlank()) throw HttpError(400, "Nothing to post.")
        val m = Message(id(6), author ?: s.email, text, System.currentTimeMillis(), mine = author == null, seq = ++data.seq)
        idea(s, id).thread += m
        m
    }

    fun markRead(s: SessionRec, id: String) = edit {
        account(s).read[id] = idea(s, id).thread.maxOfOrNull { it.seq } ?: 0
    }

    /** Replies by others since [client] last asked (at first: since sign-in), held open while none. */
    fun replies(s: SessionRec, limit: Int, client: String): List<Notice> = lock.withLock {
        val after = s.cursors[client] ?: s.since
        val fresh = hold {
            account(s).ideas.flatMap { i -> i.thread.filter { !it.mine && it.seq > after }.map { i to it } }
                .sortedBy { it.second.seq }.take(limit.coerceAtLeast(1))
        }
        if (fresh.isNotEmpty()) edit { s.cursors[client] = fresh.last().second.seq }
        fresh.map { (i, m) ->
            val headline = i.body.lines().firstOrNull { it.isNotBlank() }?.trim()?.trimStart('#')?.trim().orEmpty()
            Notice(i.id, "${m.author} on ${headline.ifBlank { "an idea" }}", m.text)
        }
    }

    // -- ads ------------------------------------------------------------------------------------

    fun ad(client: String): Ad? = lock.withLock { data.ads[client] }
    fun setAd(client: String, ad: Ad?) = edit { if (ad == null) data.ads.remove(client) else data.ads[client] = ad }
}
