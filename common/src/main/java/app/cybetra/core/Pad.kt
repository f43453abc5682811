/*
 * Holds the account's state in one StateFlow and routes every read and change of ideas through the
 * HTTP API. start loads the shared session key and the local cache, syncs, then launches one loop
 * that syncs every 30 seconds, or sooner when requestSync wakes it. Syncs and changes take the
 * turn mutex so they apply in order, and every successful result goes through publish, which
 * updates state and rewrites the cache. A 401 anywhere clears the key, the shared secret and the
 * cache through dropSession. Ads runs its own refresh loop, and SignIn trades an e-mailed code for
 * the session that signIn then takes.
 */
package app.cybetra.core

import app.cybetra.api.ApiException
import app.cybetra.api.DeviceChange
import app.cybetra.api.HttpPadApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * The pad: every idea the program shows or changes goes through here. Keeps a cache of the
 * last state in [store] so a restart shows the pad while the server can't be reached.
 *
 * Failures: the calls the program fires and forgets (edit, the device settings, markRead) and
 * [capture] (which then returns null) put a message in `state.error`; [handoffs], [replies],
 * [thread] and [post] throw, for their callers catch. A session the server no longer accepts
 * (expired, or signed out elsewhere) signs this pad out.
 */
class Pad(
    private val api: HttpPadApi,
    private val store: KeyValueStore,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    private val client: String,
    private val onRemoteChange: () -> Unit,
    private val files: LocalFiles,
) {
    /**
     * Replaced wholesale on sign-in and sign-out; otherwise changed through update and publish.
     */
    private val _state = MutableStateFlow(PadState())
    val state: StateFlow<PadState> = _state.asStateFlow()

    /** The idea whose thread is on screen now, so its replies raise no alert. */
    @Volatile var threadOnScreen: String? = null

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Keyed by client, so each client sharing the store keeps its own cache.
     */
    private val cacheKey = "pad.$client.cache"
    // Syncs and changes take turns, so a sync begun before a change can't undo it on screen.
    private val turn = Mutex()
    /**
     * Conflated: many requestSync calls made before the loop wakes collapse into one extra sync.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set once by start, so calling start again restores and syncs without launching a second
     * loop.
     */
    private var loop: Job? = null
    /** True once the state holds the pad (from the cache or a sync), so a sync can tell what changed elsewhere. */
    private var loaded = false

    @Serializable
    private data class Cache(val email: String, val ideas: List<Idea>, val device: DeviceSettings, val appearance: Appearance)

    /** Restores the session and cache, syncs, then keeps syncing periodically. */
    suspend fun start() {
        /**
         * A blank key, or a failure reading the secret store, counts as signed out.
         */
        val key = runCatching { secrets.load() }.getOrNull()?.takeIf { it.isNotBlank() }
        if (key == null) {
            // Signed out (here or in another app sharing the key): no one's pad stays behind.
            dropSession(null)
        } else if (api.key != key) {
            // Only a key the API doesn't already hold resets state from the cache, so a repeated
            // start with the same key keeps the current state.
            api.key = key
            // A missing or unreadable cache leaves an empty pad with a blank email, which the
            // first successful sync fills in.
            val cache = store.get(cacheKey)?.let { runCatching { json.decodeFromString(Cache.serializer(), it) }.getOrNull() }
            _state.value = PadState(
                session = Session(key, cache?.email.orEmpty()),
                ideas = cache?.ideas.orEmpty(),
                device = cache?.device ?: DeviceSettings(),
                appearance = cache?.appearance ?: Appearance(),
            )
            // With no cache, the first sync only loads and raises no onRemoteChange.
            loaded = cache != null
        }
        sync()
        /**
         * The loop waits at most SYNC_MS or until woken, then syncs. Sync failures land in state
         * rather than escaping, so the loop keeps going.
         */
        if (loop == null) loop = scope.launch {
            while (isActive) {
                withTimeoutOrNull(SYNC_MS) { wake.receive() }
                sync()
            }
        }
    }

    fun requestSync() {
        wake.trySend(Unit)
    }

    /** Takes a session key from [SignIn.verify] and keeps it. */
    suspend fun signIn(session: Session) {
        // A failure saving the key is ignored; the session still works in this app.
        runCatching { secrets.save(session.key) }
        api.key = session.key
        // The previous account's cache is dropped before the new state is published, so its ideas
        // never show under the new session.
        store.put(cacheKey, null)
        loaded = false
        _state.value = PadState(session = session)
        sync()
    }

    suspend fun signOut() {
        // Ends the key on the server too; offline, it is at least forgotten here.
        runCatching { api.signOut() }
        dropSession(null)
    }

    private suspend fun sync() {
        turn.withLock {
            // Signed out: nothing to fetch.
            val key = api.key ?: return
            _state.update { it.copy(syncing = true) }
            // On failure, attempt has already set error (and syncing false, except on a 401), and
            // the state keeps its last ideas.
            val data = attempt { api.pad() } ?: return
            val before = _state.value
            // Compared against what is on screen. Changes take the same turn and publish their
            // results, so only differences made elsewhere count. Example: another device pins an
            // idea, so device differs and onRemoteChange fires after publishing.
            val changed = loaded &&
                (before.ideas != data.ideas || before.device != data.device || before.appearance != data.appearance)
            loaded = true
            publish {
                it.copy(
                    session = Session(key, data.email),
                    ideas = data.ideas, device = data.device, appearance = data.appearance, syncing = false,
                )
            }
            if (changed) onRemoteChange()
        }
    }

    /** Uploads the local files among [attachments], then saves the idea; null when either fails. */
    suspend fun capture(text: String, attachments: List<Attachment> = emptyList()): Idea? {
        // Uploads run outside the turn, so a long upload (up to ten minutes each) doesn't hold
        // syncs or other changes; only the save below waits for the turn.
        val uploaded = attempt {
            attachments.map { a ->
                if (a.path.startsWith("http://") || a.path.startsWith("https://")) return@map a
                // The read runs on the IO dispatcher. A file that can't be read aborts the whole
                // capture with MissingFile, whose message becomes state.error.
                val bytes = withContext(Dispatchers.IO) { files.read(a.path) } ?: throw MissingFile(a.path)
                a.copy(path = api.upload(bytes, a.mime))
            }
        } ?: return null
        // The saved idea goes to the top of the list and into the cache.
        return turn.withLock { attempt { api.capture(text, uploaded) } }?.also(::putIdea)
    }

    suspend fun edit(id: String, body: String) {
        turn.withLock { attempt { api.edit(id, body) } }?.let(::putIdea)
    }

    /** The idea from this pad, or from the server when it hasn't synced here yet. */
    suspend fun find(id: String): Idea? = _state.value.ideas.firstOrNull { it.id == id }
        ?: try {
            // Only reached when the idea isn't in state yet.
            api.idea(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other failures just give null, without touching state.error.
            if (e is ApiException && e.status == 401) dropSession()
            null
        }

    suspend fun setPinned(id: String, pinned: Boolean) =
        changeDevice(if (pinned) DeviceChange(pin = id) else DeviceChange(unpin = id))
    suspend fun setStopKey(key: String) = changeDevice(DeviceChange(stopKey = key))
    suspend fun setBubbleOpacity(opacity: Float) = changeDevice(DeviceChange(bubbleOpacity = opacity))

    private suspend fun changeDevice(change: DeviceChange) {
        // The server's settings replace the local ones wholesale.
        turn.withLock { attempt { api.changeDevice(change) } }?.let { d -> publish { it.copy(device = d) } }
    }

    suspend fun setPrivateMode(on: Boolean) {
        // Sends the current appearance with only privateMode changed, so any other fields keep the
        // values this pad last saw.
        turn.withLock { attempt { api.setAppearance(_state.value.appearance.copy(privateMode = on)) } }
            ?.let { a -> publish { it.copy(appearance = a) } }
    }

    /** Reports this desktop and returns the hand-offs waiting for it; the server may hold the call a while. */
    suspend fun handoffs(report: DesktopReport): List<Handoff> = orSignOut { api.handoffs(report) }

    /** New replies by others since last asked; the server may hold the call a while. */
    suspend fun replies(limit: Int, client: String): List<ReplyNotice> =
        orSignOut { api.replies(limit, client) }.also { if (it.isNotEmpty()) requestSync() }

    suspend fun thread(ideaId: String): List<ThreadMessage> = orSignOut { api.thread(ideaId) }
    suspend fun post(ideaId: String, text: String) { orSignOut { api.post(ideaId, text) } }

    suspend fun markRead(ideaId: String) {
        // Runs without the turn. On success, the idea's unread flag is cleared locally before the
        // next sync confirms it.
        attempt { api.markRead(ideaId) } ?: return
        publish { s -> s.copy(ideas = s.ideas.map { if (it.id == ideaId) it.copy(threadUnread = false) else it }) }
    }

    // -- helpers ------------------------------------------------------------------------------

    private class MissingFile(path: String) : Exception("Couldn't read $path, so the idea wasn't saved.")

    /** Runs [call] for the current session: null when it fails, with the reason in state.error. */
    private suspend fun <T : Any> attempt(call: suspend () -> T): T? {
        /**
         * No session: report it and skip the call.
         */
        val key = api.key ?: run {
            _state.update { it.copy(error = "Sign in to sync your ideas.") }
            return null
        }
        return try {
            // An answer for a session that has since ended is dropped.
            call().takeIf { api.key == key }?.also { _state.update { it.copy(error = null) } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure for a session that has since ended leaves the new state alone.
            if (api.key != key) return null
            // A 401 signs out with the default message instead of setting an error.
            if (e is ApiException && e.status == 401) dropSession()
            else _state.update {
                // IOException covers an unreachable server and timeouts, so the cached pad stays
                // on screen with a note. ApiException and MissingFile messages are already written
                // for the user.
                it.copy(syncing = false, error = when (e) {
                    is ApiException, is MissingFile -> e.message
                    is IOException -> "Can't reach Cybetra. This is your pad as last synced."
                    else -> "Something went wrong: ${e.message}"
                })
            }
            null
        }
    }

    /** Runs [call], letting failures through; a refused session signs out first. */
    private suspend fun <T> orSignOut(call: suspend () -> T): T = try {
        call()
    } catch (e: ApiException) {
        // The exception is rethrown after sign-out, so callers still see the failure.
        if (e.status == 401) dropSession()
        throw e
    }

    /**
     * start passes null, so a plain signed-out start shows no error; other callers get the default
     * message.
     */
    private fun dropSession(reason: String? = "Your session ended. Sign in again.") {
        api.key = null
        // Clearing the shared secret also signs out the other apps that read it.
        runCatching { secrets.save(null) }
        store.put(cacheKey, null)
        loaded = false
        _state.value = PadState(error = reason)
    }

    /**
     * Example: ideas [A, B, C] and an edited B' give [B', A, C].
     */
    private fun putIdea(idea: Idea) = publish { s -> s.copy(ideas = listOf(idea) + s.ideas.filter { it.id != idea.id }) }

    private fun publish(change: (PadState) -> PadState) {
        // updateAndGet applies change atomically and hands back the result, which is what gets
        // cached.
        val next = _state.updateAndGet(change)
        // With no session there is no cache write, so nothing is persisted after dropSession.
        val session = next.session ?: return
        store.put(cacheKey, json.encodeToString(Cache.serializer(), Cache(session.email, next.ideas, next.device, next.appearance)))
    }

    private companion object {
        /**
         * Thirty seconds between syncs when nothing wakes the loop.
         */
        const val SYNC_MS = 30_000L
    }
}

/** Sign-in by e-mail: a code is sent, then traded for a session. */
class SignIn(private val api: HttpPadApi, private val label: String) {
    /**
     * Surrounding spaces are trimmed so a pasted address still matches.
     */
    suspend fun sendCode(email: String) = api.sendCode(email.trim())

    /** The session for [code]; throws [ApiException] (its message for the user) when the code is wrong. */
    suspend fun verify(email: String, code: String): Session = api.verify(email.trim(), code.trim(), label)
}

@Serializable
data class Ad(val id: String, val title: String, val text: String, val url: String)

/** The ad for this client, if the server has one. */
class Ads(private val api: HttpPadApi, private val scope: CoroutineScope, private val client: String) {
    /**
     * Null until the first answer; a later empty answer clears it back to null.
     */
    private val _current = MutableStateFlow<Ad?>(null)
    val current: StateFlow<Ad?> = _current.asStateFlow()

    init {
        // Runs for the life of scope: first at construction, then every REFRESH_MS.
        scope.launch {
            while (isActive) {
                // Unreachable: whatever was shown stays.
                runCatching { _current.value = api.ad(client) }
                delay(REFRESH_MS)
            }
        }
    }

    private companion object {
        /**
         * Thirty minutes in milliseconds: 30 × 60,000 = 1,800,000.
         */
        const val REFRESH_MS = 30 * 60_000L
    }
}
