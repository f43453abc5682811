/*
 * Runs Pad end to end against a StubServer on a temporary directory, through HttpPadApi and a real
 * HttpClient. Sign-in codes the server logs are pulled out by a six-digit match into a queue,
 * which session polls to finish SignIn. Desk bundles one desktop's memory stores with a Pad on the
 * shared scope, so a new Desk over the same secret and store acts as the next start of that
 * device. web sends raw requests, as another client would, to change server data behind a Pad's
 * back. After each test, stop cancels the scope, stops the server and deletes the directory.
 */
package app.cybetra.core

import app.cybetra.api.ApiException
import app.cybetra.api.HttpPadApi
import app.cybetra.stubs.server.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PadTest {
    /**
     * session takes the oldest code, so sign-ins must run one at a time for each code to match its
     * email.
     */
    private val codes = LinkedBlockingQueue<String>()
    private val dir = Files.createTempDirectory("padtest").toFile()
    private val server = StubServer.start(
        holdMs = 1_000,
        releases = File(dir, "releases").apply { mkdirs() },
        models = File(dir, "models").apply { mkdirs() },
        log = { line -> Regex("""\d{6}$""").find(line)?.let { codes += it.value } },
    )
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; the whole scope goes in
     * stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val http = HttpClient.newHttpClient()

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
        dir.deleteRecursively()
    }

    /** One desktop: its stores and its pad; [remote] counts onRemoteChange. */
    private inner class Desk(val secret: MemSecret = MemSecret(), val store: MemStore = MemStore(), url: String = server.url) {
        /**
         * Written from the Pad's callback and read by the test's polling loop, possibly on
         * different threads.
         */
        @Volatile var remote = 0
        /**
         * Each Desk has its own HttpPadApi, so a key set on one never reaches another.
         */
        val pad = Pad(HttpPadApi(url, http), store, secret, scope, "desktop", { remote++ }, Disk)
    }

    private suspend fun session(email: String = "ann@example.org"): Session {
        val signIn = SignIn(HttpPadApi(server.url, http), "Test desktop")
        signIn.sendCode(email)
        // Waits up to five seconds for the logged code; if none arrives, the !! throws and the
        // test fails.
        return signIn.verify(email, codes.poll(5, TimeUnit.SECONDS)!!)
    }

    private suspend fun signedIn(): Desk = Desk().also { it.pad.signIn(session()); it.pad.start() }

    /**
     * Suspends until the state emits a value that passes test, including the current one, and
     * fails after five seconds.
     */
    private suspend fun Pad.until(test: (PadState) -> Boolean) = withTimeout(5_000) { state.first(test) }

    /** A call as the web app makes it. */
    private fun web(key: String?, method: String, path: String, body: String = ""): HttpResponse<ByteArray> =
        http.send(
            HttpRequest.newBuilder(URI(server.url + path)).method(method, HttpRequest.BodyPublishers.ofString(body))
                .apply { key?.let { header("Authorization", "Bearer $it") } }.build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )

    @Test
    fun `signs in with the mailed code, keeps the key for the next start, signs out`() = runBlocking {
        val signIn = SignIn(HttpPadApi(server.url, http), "Test desktop")
        signIn.sendCode("ann@example.org")
        val code = codes.poll(5, TimeUnit.SECONDS)!!
        // Picks a six-digit code certain to differ from the real one, so verify must fail with
        // 401.
        val wrong = assertFailsWith<ApiException> { signIn.verify("ann@example.org", if (code == "123456") "654321" else "123456") }
        assertEquals(401, wrong.status)
        val desk = Desk()
        desk.pad.signIn(signIn.verify("ann@example.org", code))
        assertEquals("ann@example.org", desk.pad.state.value.session?.email)

        // A new Desk over the same secret and store stands for the next app start; start alone
        // must restore the session.
        val again = Desk(desk.secret, desk.store)
        again.pad.start()
        assertEquals("ann@example.org", again.pad.state.value.session?.email)
        val key = desk.secret.key
        again.pad.signOut()
        assertNull(again.pad.state.value.session)
        assertNull(again.secret.key)
        assertTrue(again.store.map.isEmpty())
        // The key read before sign-out is now refused, so sign-out revoked it on the server, not
        // just locally.
        assertEquals(401, web(key, "GET", "/api/v1/pad").statusCode())
    }

    @Test
    fun `captures with an uploaded attachment, edits, finds, refuses a missing file`() = runBlocking {
        val desk = signedIn()
        val png = File(dir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The headline drops the leading blank line, the heading marks and the trailing space.
        val idea = desk.pad.capture("\n## Groceries \nmilk", listOf(Attachment(MediaKind.Image, png.path, "image/png")))!!
        assertEquals("Groceries", idea.headline)
        val url = idea.attachments.single().path
        // After capture the attachment path is a server URL in place of the local path, and it
        // serves the same bytes.
        assertTrue(url.startsWith(server.url + "/files/"))
        assertContentEquals(png.readBytes(), http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body())

        desk.pad.edit(idea.id, "Shopping\nmilk, eggs")
        assertEquals("Shopping", desk.pad.state.value.ideas.single().headline)
        // Another desktop that hasn't synced yet finds it on the server.
        val other = Desk().apply { pad.signIn(session()) }
        assertEquals("Shopping\nmilk, eggs", other.pad.find(idea.id)?.body)
        assertNull(other.pad.find("nope"))

        // A missing file makes capture return null, set an error naming the file, and add no idea.
        val gone = desk.pad.capture("lost", listOf(Attachment(MediaKind.Image, File(dir, "gone.png").path, "image/png")))
        assertNull(gone)
        assertTrue(desk.pad.state.value.error!!.contains("gone.png"))
        assertEquals(1, desk.pad.state.value.ideas.size)
    }

    @Test
    fun `keeps device settings per device and appearance per account on the server`() = runBlocking {
        val desk = signedIn()
        val id = desk.pad.capture("pin me")!!.id
        desk.pad.setPinned(id, true)
        desk.pad.setStopKey("F8")
        desk.pad.setBubbleOpacity(0.5f)
        desk.pad.setPrivateMode(true)
        // Same device, fresh cache: all of it comes back from the server.
        val restart = Desk(MemSecret(desk.secret.key)).also { it.pad.start() }
        // DeviceSettings takes the pinned ids, the stop key and the bubble opacity, in that order.
        assertEquals(DeviceSettings(listOf(id), "F8", 0.5f), restart.pad.state.value.device)
        assertTrue(restart.pad.state.value.appearance.privateMode)
        // Another device of the account shares the appearance, not the pins.
        val other = Desk().also { it.pad.signIn(session()) }
        assertTrue(other.pad.state.value.appearance.privateMode)
        assertEquals(emptyList(), other.pad.state.value.device.pinned)
        // Unpinning empties the pinned list in state at once.
        desk.pad.setPinned(id, false)
        assertEquals(emptyList(), desk.pad.state.value.device.pinned)
    }

    @Test
    fun `sync brings changes made elsewhere and tells of them`() = runBlocking {
        val here = signedIn()
        val there = Desk().also { it.pad.signIn(session()) }
        val idea = there.pad.capture("from the other desk")!!
        // requestSync does not wait for the sync, so the test polls the callback count every 20 ms
        // for up to five seconds.
        here.pad.requestSync()
        // onRemoteChange follows the new state.
        withTimeout(5_000) { while (here.remote == 0) delay(20) }
        assertTrue(here.pad.state.value.ideas.any { it.id == idea.id })
        // Its own changes are not news.
        here.pad.capture("mine")
        here.pad.requestSync()
        // A fixed pause lets the second sync finish; the count staying at 1 shows a local capture
        // raises no callback.
        delay(300)
        assertEquals(1, here.remote)
    }

    @Test
    fun `unreachable server shows the cached pad with an error`() = runBlocking {
        val desk = signedIn()
        desk.pad.capture("kept")
        // Same stores as the signed-in desk, but an address the test treats as unreachable. start
        // must still show the cached idea and session.
        val offline = Desk(desk.secret, desk.store, url = "http://127.0.0.1:1")
        offline.pad.start()
        val state = offline.pad.state.value
        assertEquals("kept", state.ideas.single().body)
        assertEquals("ann@example.org", state.session?.email)
        assertNotNull(state.error)
        // Capture needs the server, so offline it returns null.
        assertNull(offline.pad.capture("not now"))
    }

    @Test
    fun `a revoked key signs the pad out`() = runBlocking {
        val desk = signedIn()
        desk.pad.capture("x")
        // Signs out through a separate API using the pad's key, which revokes that key without the
        // pad knowing.
        HttpPadApi(server.url, http).apply { key = desk.secret.key }.signOut()
        desk.pad.requestSync()
        // The next sync must notice the refused key, clear the secret and the cache, and leave an
        // error.
        desk.pad.until { it.session == null }
        assertNull(desk.secret.key)
        assertNotNull(desk.pad.state.value.error)
        assertTrue(desk.store.map.isEmpty())
    }

    @Test
    fun `hand-offs made for this desktop arrive once`() = runBlocking {
        val desk = signedIn()
        val idea = desk.pad.capture("agent task")!!
        // The first field is the device id that the hand-off below is posted to.
        val report = DesktopReport("dev-1", "box", "linux", listOf("claude-code"))
        assertEquals(emptyList(), desk.pad.handoffs(report))
        val made = web(desk.secret.key, "POST", "/api/v1/devices/dev-1/handoffs", """{"id":"","kind":"listen","ideaId":"${idea.id}","agent":"claude-code"}""")
        assertEquals(200, made.statusCode())
        val got = desk.pad.handoffs(report).single()
        assertEquals(Triple("listen", idea.id, "claude-code"), Triple(got.kind, got.ideaId, got.agent))
        // A second fetch is empty, so each hand-off is delivered once.
        assertEquals(emptyList(), desk.pad.handoffs(report))
    }

    @Test
    fun `threads, unread marks and reply notices`() = runBlocking {
        val desk = signedIn()
        val idea = desk.pad.capture("Plan\nsteps")!!
        desk.pad.post(idea.id, "my note")
        // A reply by someone else wakes the waiting poll.
        val waiting = async { desk.pad.replies(50, "desktop") }
        delay(200)
        web(desk.secret.key, "POST", "/api/v1/ideas/${idea.id}/thread", """{"text":"done it","author":"Bo"}""")
        val notice = waiting.await().single()
        assertEquals(idea.id, notice.ideaId)
        assertTrue("Bo" in notice.title && "Plan" in notice.title)
        assertEquals("done it", notice.body)
        // The reply must also mark the idea's thread unread in state.
        desk.pad.until { s -> s.ideas.single().threadUnread }

        val thread = desk.pad.thread(idea.id)
        // mine tells the pad's own post apart from the reply made over the web.
        assertEquals(listOf("my note" to true, "done it" to false), thread.map { it.text to it.mine })
        desk.pad.markRead(idea.id)
        assertFalse(desk.pad.state.value.ideas.single().threadUnread)
        // After markRead, no reply notice is left pending.
        assertEquals(emptyList(), desk.pad.replies(50, "desktop"))
    }

    @Test
    fun `ads are none until the data holds one`() = runBlocking {
        val api = HttpPadApi(server.url, http)
        assertNull(api.ad("desktop"))
        // Sent with no key; the test relies on the stub accepting that.
        web(null, "PUT", "/api/v1/ads?client=desktop", """{"id":"a1","title":"Hi","text":"t","url":"http://x"}""")
        // first skips null values until the ad appears.
        assertEquals("Hi", withTimeout(5_000) { Ads(api, scope, "desktop").current.first { it != null } }!!.title)
    }
}
