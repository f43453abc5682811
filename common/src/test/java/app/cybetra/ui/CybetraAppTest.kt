/*
 * Drives the whole Compose app against a stub server over real HTTP, with an in-memory store and
 * secret and a fake device kit. The server log is scanned for six-digit codes so a test can sign
 * in as a mailed user. signedIn and capture prepare state through Pad directly, and call reaches
 * the API with the saved key to seed or inspect server data behind the UI. Each test sets
 * CybetraApp as content, acts through semantics nodes and waits on Pad's state, since server round
 * trips finish off the UI thread.
 */
package app.cybetra.ui

import app.cybetra.core.MemStore
import app.cybetra.core.MemSecret
import app.cybetra.core.Disk
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.unit.dp
import app.cybetra.api.HttpPadApi
import app.cybetra.core.AppUpdates
import app.cybetra.core.Area
import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.MediaKind
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.UpdateStatus
import app.cybetra.stubs.server.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class CybetraAppTest {
    /**
     * Filled by the server's logging thread and polled in arrival order, so every sign-in takes
     * the next code sent.
     */
    private val codes = LinkedBlockingQueue<String>()
    /**
     * Only a run of six digits at the very end of a log line counts as a code.
     */
    private val server = StubServer.start(log = { line -> Regex("""\d{6}$""").find(line)?.let { codes += it.value } })
    /**
     * A SupervisorJob keeps one failing child job from cancelling the rest; stop cancels the scope
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val http = HttpClient.newHttpClient()
    private val secret = MemSecret()
    private val store = MemStore()
    private val api = HttpPadApi(server.url, http)
    private val pad = Pad(api, store, secret, scope, "desktop", {}, Disk)
    private val signIn = SignIn(api, "Test desktop")
    private val kit = FakeKit()

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /**
     * Records the effects a test checks (shared texts, reactions, hiddenScreen) instead of
     * touching the device; share returns false, and the Share test then expects the app itself to
     * show Copied.
     */
    private class FakeKit : DeviceKit {
        override val canTakePhoto = false
        override val canPickImages = false
        override val canRecord = true
        override val canRecordReaction = true
        override val canFloat = true
        override var isFloating = false
        override val canUnlock = false
        override val unlockLabel = ""
        override val hasDeviceColors = false
        override val canHideScreen = true
        // Snapshot state, so a test can change it under a shown screen.
        override var stopControl by mutableStateOf(StopControl.None)
        override val summonHint = "Tap Ctrl four times."
        override val appVersion = "1.0.0"
        override val storageNote = "Your key is kept in a private file."
        override var updates: AppUpdates? = null
        var shared = mutableListOf<String>()
        var reactions = 0
        var hiddenScreen = false
        override fun recordReaction() { reactions++ }
        override fun share(text: String): Boolean { shared += text; return false }
        override fun takePhoto(done: (Attachment?) -> Unit) = done(null)
        override fun pickImages(done: (List<Attachment>) -> Unit) = done(emptyList())
        override fun pasteImage(): Attachment? = null
        override fun startRecording(done: (Boolean) -> Unit) = done(true)
        /**
         * Hands back a 2048-byte all-zero WAV temp file as an audio attachment; the capture test
         * expects its local path to be replaced by an http URL once uploaded.
         */
        override fun stopRecording(done: (Attachment?) -> Unit) {
            val wav = File.createTempFile("voice", ".wav").apply { writeBytes(ByteArray(2048)); deleteOnExit() }
            done(Attachment(MediaKind.Audio, wav.path, "audio/wav"))
        }
        override fun cancelRecording() = Unit
        override fun play(url: String, onEnd: () -> Unit) = Unit
        override fun stopPlayback() = Unit
        override fun unlock(reason: String, done: (Boolean) -> Unit) = done(true)
        override fun setPrivateScreen(on: Boolean) { hiddenScreen = on }
        override fun tick() = Unit
    }

    /**
     * Waits up to five seconds for the mailed code; the !! fails the test if none arrives.
     */
    private fun signedIn() = runBlocking {
        signIn.sendCode("ann@example.org")
        pad.signIn(signIn.verify("ann@example.org", codes.poll(5, TimeUnit.SECONDS)!!))
    }

    private fun capture(body: String): Idea = runBlocking { pad.capture(body) }!!

    /**
     * Uses the key from the secret store as a bearer token; a null json sends no body, and the
     * body text is returned whatever the status.
     */
    private fun call(method: String, path: String, json: String? = null): String = http.send(
        HttpRequest.newBuilder(URI("${server.url}/api/v1/$path")).header("Authorization", "Bearer ${secret.key}")
            .method(method, json?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).body()

    /**
     * Ten seconds covers server round trips that finish off the UI thread.
     */
    private fun ComposeUiTest.waitFor(condition: () -> Boolean) = waitUntil(timeoutMillis = 10_000, condition = condition)
    /**
     * Unlike onNodeWithText, this returns false rather than throwing when nothing matches.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun signsInWithTheMailedCode() = runComposeUiTest {
        setContent { CybetraApp(pad, signIn, kit) }
        onNodeWithText(kit.storageNote).assertExists()
        onNodeWithText("E-mail").performTextInput("ann@example.org")
        onNodeWithText("Send code").performClick()
        waitFor { shows("Code") }
        // A wrong code first, so the error message is checked before the real code from the queue
        // replaces it.
        onNodeWithText("Code").performTextInput("000000")
        onNodeWithText("Sign in").performClick()
        waitFor { shows("That code is wrong or has expired.") }
        onNodeWithText("Code").performTextReplacement(codes.poll(5, TimeUnit.SECONDS)!!)
        onNodeWithText("Sign in").performClick()
        waitFor { shows("What's the idea?") }
        assertEquals("ann@example.org", pad.state.value.session?.email)
        // Signing in must also save the session key to the secret store.
        assertEquals(pad.state.value.session?.key, secret.key)
    }

    @Test
    fun capturesWithEnterAndHidesWithEscape() = runComposeUiTest {
        signedIn()
        var hidden = 0
        setContent { CybetraApp(pad, signIn, kit, hide = { hidden++ }) }
        val field = onNode(hasSetTextAction())
        field.performTextInput("Shop")
        // Shift+Enter adds a newline without capturing; the plain Enter further down is what
        // captures.
        field.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        field.performTextInput("- [ ] milk")
        onNodeWithText("Voice note").performClick()
        onNodeWithText("Stop recording").performClick()
        // Clicking the field brings focus back after the voice buttons took it.
        field.performClick()
        field.performKeyInput { pressKey(Key.Enter) }
        waitFor { pad.state.value.ideas.isNotEmpty() }
        val idea = pad.state.value.ideas.single()
        assertEquals("Shop\n- [ ] milk", idea.body)
        // An http path shows the recording was uploaded rather than kept as the local temp file.
        assertTrue(idea.attachments.single().let { it.kind == MediaKind.Audio && it.path.startsWith("http") })
        waitFor { shows("What's the idea?") } // the field is empty again
        onNodeWithText("Shop").assertExists() // the list shows the headline
        field.performKeyInput { pressKey(Key.Escape) }
        assertEquals(1, hidden)
    }

    @Test
    fun opensAnIdeaTicksItsTaskSharesAndShowsItsThread() = runComposeUiTest {
        signedIn()
        val idea = capture("Shop\n- [ ] milk")
        // A message from another author, posted over the API, leaves the thread with something
        // unread.
        call("POST", "ideas/${idea.id}/thread", """{"text":"Get oat milk","author":"Ana"}""")
        var open by mutableStateOf(true)
        // open is snapshot state, so setting it false removes the app from composition, and Pad's
        // threadOnScreen must then clear.
        setContent { if (open) CybetraApp(pad, signIn, kit, startScreen = Screen.Open(idea.id)) }
        waitFor { shows("Get oat milk") }
        assertEquals(idea.id, pad.threadOnScreen)
        // Opening the idea must mark its thread read on the server, not just on screen.
        waitFor { "\"threadUnread\":false" in call("GET", "ideas/${idea.id}") }
        // The task checkbox is the one toggleable node on this screen, and ticking it rewrites the
        // body's "- [ ]" as "- [x]".
        onNode(isToggleable()).performClick()
        waitFor { pad.state.value.ideas.single().body == "Shop\n- [x] milk" }
        onNodeWithContentDescription("Share").performClick()
        onNodeWithText("Copied").assertExists()
        assertEquals(listOf("Shop\n- [x] milk"), kit.shared)
        open = false
        waitForIdle()
        assertNull(pad.threadOnScreen)
    }

    @Test
    fun pinsAtThePointerAndUnpins() = runComposeUiTest {
        signedIn()
        val idea = capture("Call Ana")
        val pinned = mutableListOf<Idea>()
        // The callback ignores its two other arguments and only records which idea was pinned.
        setContent { CybetraApp(pad, signIn, kit, pinIdea = { i, _, _ -> pinned += i }) }
        onNodeWithContentDescription("Pin").performClick()
        assertEquals(listOf(idea.id), pinned.map { it.id })
        // The pin callback alone leaves Pad unchanged, so the idea is pinned through Pad to make
        // the Unpin button appear.
        runBlocking { pad.setPinned(idea.id, true) }
        onNodeWithContentDescription("Unpin").performClick()
        waitFor { pad.state.value.device.pinned.isEmpty() }
    }

    @Test
    fun settingsChangeTheDeviceAndSignOut() = runComposeUiTest {
        signedIn()
        val updates = object : AppUpdates {
            override val status = MutableStateFlow<UpdateStatus>(UpdateStatus.Ready("2.0.0", "Faster."))
            var installs = 0
            override fun check() = Unit
            override fun install() { installs++ }
        }
        kit.updates = updates
        setContent { CybetraApp(pad, signIn, kit, startScreen = Screen.Settings) }
        // The switches are found by order: the first is private mode, the second floating.
        onAllNodes(isToggleable())[0].performClick()
        waitFor { pad.state.value.appearance.privateMode }
        assertTrue(kit.hiddenScreen)
        onAllNodes(isToggleable())[1].performClick()
        assertTrue(kit.isFloating)
        // The stop key is offered only where a function key stops recordings.
        assertTrue(!shows("F5"))
        // Because stopControl is snapshot state, this change recomposes the shown screen and
        // brings up the F5 choice.
        kit.stopControl = StopControl.FunctionKey
        onNodeWithText("F5").performClick()
        waitFor { pad.state.value.device.stopKey == "F5" }
        onNodeWithText("Record a reaction").performClick()
        assertEquals(1, kit.reactions)
        onNodeWithText("Cybetra 2.0.0 is ready.\nFaster.").assertExists()
        onNodeWithText("Install and restart").performClick()
        assertEquals(1, updates.installs)
        onNodeWithText("Sign out").performClick()
        waitFor { shows("Send code") }
        assertNull(pad.state.value.session)
    }

    @Test
    fun areaPickerPicksTheDraggedRectangleOrCancels() = runComposeUiTest {
        var picked: Area? = null
        var cancelled = 0
        // A 200 by 100 picture in a 400 by 200 box has the same 2:1 shape, so pointer fractions of
        // the node equal fractions of the picture.
        setContent { Box(Modifier.size(400.dp, 200.dp)) { AreaPicker(ImageBitmap(200, 100), { picked = it }, { cancelled++ }) } }
        onNodeWithContentDescription("Screenshot").performMouseInput {
            moveTo(Offset(width * 0.25f, height * 0.5f))
            press()
            moveTo(Offset(width * 0.5f, height * 0.6f))
            moveTo(Offset(width * 0.75f, height * 0.9f))
            release()
        }
        val area = assertNotNull(picked)
        // Rounding to hundredths hides pixel rounding; for example 0.2497 becomes 25 and then
        // 0.25.
        assertEquals(listOf(0.25f, 0.5f, 0.75f, 0.9f), listOf(area.left, area.top, area.right, area.bottom).map { Math.round(it * 100) / 100f })
        onNodeWithText("Keep the whole picture").performClick()
        assertEquals(Area.Whole, picked)
        // Escape on the root cancels the picker without picking.
        onRoot().performKeyInput { pressKey(Key.Escape) }
        assertEquals(1, cancelled)
    }
}
