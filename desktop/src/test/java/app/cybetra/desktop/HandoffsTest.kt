/*
 * Checks that a pin handoff sent to this device through the API ends with the idea pinned here. A
 * stub server, a real HTTP client, a file store and a MemSecret back a Pad that signs in with the
 * mailed code and captures an idea. Handoffs.run then polls in the background while the test posts
 * the handoff as the web app would. The scope is cancelled and the server stopped even when a step
 * fails.
 */
package app.cybetra.desktop

import app.cybetra.api.HttpPadApi
import app.cybetra.core.Pad
import app.cybetra.core.SecretStore
import app.cybetra.core.SignIn
import app.cybetra.platform.FileStore
import app.cybetra.stubs.server.StubServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class HandoffsTest {
    /**
     * Volatile so a key saved from a coroutine thread is seen by the test thread that builds
     * requests with it.
     */
    private class MemSecret : SecretStore {
        @Volatile var key: String? = null
        override fun load() = key
        override fun save(key: String?) { this.key = key }
    }

    companion object {
        /**
         * Runs once before any test, so the app's data folder points at a temp directory before
         * anything reads it; a value set from outside is kept.
         */
        init {
            if (System.getProperty("cybetra.data.dir") == null) {
                System.setProperty("cybetra.data.dir", createTempDirectory("cybetra-test").toString())
            }
        }
    }

    @Test
    fun pinHandoffFromTheWebPinsTheIdeaHere() = runBlocking<Unit> {
        val codes = LinkedBlockingQueue<String>()
        val server = StubServer.start(holdMs = 500, log = { line -> Regex("""\d{6}$""").find(line)?.let { codes += it.value } })
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val http = HttpClient.newHttpClient()
            val api = HttpPadApi(server.url, http)
            val secret = MemSecret()
            // The device id is preset so the handoff can be addressed to dev-1.
            val store = FileStore(createTempDirectory("cybetra-store").toFile()).apply { put("desktop.deviceId", "dev-1") }
            val pad = Pad(api, store, secret, scope, "desktop", {}, DesktopFiles)
            val signIn = SignIn(api, "Test desktop")
            signIn.sendCode("ann@example.org")
            pad.signIn(signIn.verify("ann@example.org", codes.poll(5, TimeUnit.SECONDS)!!))
            val idea = pad.capture("Buy milk")!!
            // Runs until the scope is cancelled in the finally block.
            scope.launch { Handoffs.run(pad, PinPlaces(store), store) }

            // As the web app asks: pin this idea on the desktop that reported itself as dev-1.
            withTimeout(30_000) {
                // The POST is repeated every 200 ms until the server answers 200, giving up after
                // 30 seconds.
                while (http.send(
                        HttpRequest.newBuilder(URI("${server.url}/api/v1/devices/dev-1/handoffs"))
                            .header("Authorization", "Bearer ${secret.key}")
                            .POST(HttpRequest.BodyPublishers.ofString("""{"id":"","kind":"pin","ideaId":"${idea.id}"}""")).build(),
                        HttpResponse.BodyHandlers.discarding(),
                    ).statusCode() != 200
                ) delay(200)
            }
            // Pinned here: a note window opens for it.
            withTimeout(10_000) { pad.state.first { idea.id in it.device.pinned } }
        } finally {
            scope.cancel()
            server.stop()
        }
    }
}
