/*
 * Turns each server endpoint into a suspend function. A public method builds the path and encodes
 * its request object to JSON, then hands both to call. call sends the request with the shared
 * HttpClient and returns the raw body, which the method decodes. call attaches the bearer key
 * whenever key is set, so whoever owns the session must assign key before authorised calls and
 * clear it to stop them. A status outside 2xx never returns; it becomes an ApiException whose
 * message is the server's "error" text or a fallback. Polls the server may hold open get a longer
 * timeout than the 30-second default.
 */
package app.cybetra.api

import app.cybetra.core.Ad
import app.cybetra.core.Appearance
import app.cybetra.core.Attachment
import app.cybetra.core.DesktopReport
import app.cybetra.core.DeviceSettings
import app.cybetra.core.Handoff
import app.cybetra.core.Idea
import app.cybetra.core.ReplyNotice
import app.cybetra.core.Session
import app.cybetra.core.ThreadMessage
import kotlinx.coroutines.future.await
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** The server answered with an error [status]; [message] is its text for the user. */
class ApiException(val status: Int, message: String) : IOException(message)

/** Everything on one account, as the server has it for this device. */
@Serializable
data class PadData(val email: String, val ideas: List<Idea>, val device: DeviceSettings, val appearance: Appearance)

/** A change to this device's settings: whichever fields are set. */
@Serializable
data class DeviceChange(val pin: String? = null, val unpin: String? = null, val stopKey: String? = null, val bubbleOpacity: Float? = null)

/**
 * The Cybetra server's HTTP API. Every call is authorised with [key] once a session has one;
 * failures throw IOException ([ApiException] when the server refused, 401 for a session it no
 * longer knows).
 */
class HttpPadApi(val origin: String, private val http: HttpClient) {
    /**
     * Read fresh on every call. It is volatile so that a key set from one thread is seen by the
     * next request from another. Null sends requests without an Authorization header.
     */
    @Volatile var key: String? = null

    /**
     * Unknown response fields are skipped, so a newer server doesn't break decoding.
     * encodeDefaults makes defaulted fields go out too: an edit sends an explicit empty
     * attachments list, and DeviceChange sends its unset fields as nulls.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable private data class EmailIn(val email: String)
    @Serializable private data class VerifyIn(val email: String, val code: String, val label: String)
    @Serializable private data class IdeaIn(val body: String, val attachments: List<Attachment> = emptyList())
    @Serializable private data class PostIn(val text: String)
    @Serializable private data class Uploaded(val url: String)

    /**
     * The response body is read but discarded; only success or an ApiException matters here.
     */
    suspend fun sendCode(email: String) { call("POST", "/api/v1/auth/code", body(EmailIn.serializer(), EmailIn(email))) }
    suspend fun verify(email: String, code: String, label: String): Session =
        call("POST", "/api/v1/auth/verify", body(VerifyIn.serializer(), VerifyIn(email, code, label))).decode(Session.serializer())
    /** Ends the session on the server, so its key stops working everywhere. */
    suspend fun signOut() { call("POST", "/api/v1/auth/signout") }

    /**
     * One GET returns the whole account: the email, all ideas, this device's settings and the
     * appearance.
     */
    suspend fun pad(): PadData = call("GET", "/api/v1/pad").decode(PadData.serializer())
    /**
     * The id goes through enc, so characters such as / or ? stay inside the one path segment.
     */
    suspend fun idea(id: String): Idea = call("GET", "/api/v1/ideas/${enc(id)}").decode(Idea.serializer())
    suspend fun capture(body: String, attachments: List<Attachment>): Idea =
        call("POST", "/api/v1/ideas", body(IdeaIn.serializer(), IdeaIn(body, attachments))).decode(Idea.serializer())
    /**
     * Sends the new body with an empty attachment list; the server's copy of the idea comes back
     * for the caller to store.
     */
    suspend fun edit(id: String, body: String): Idea =
        call("PUT", "/api/v1/ideas/${enc(id)}", body(IdeaIn.serializer(), IdeaIn(body))).decode(Idea.serializer())

    /** Uploads a file's bytes; the answer is the URL the server serves it at. */
    suspend fun upload(bytes: ByteArray, mime: String): String =
        call("POST", "/api/v1/files", HttpRequest.BodyPublishers.ofByteArray(bytes), mime, Duration.ofMinutes(10))
            .decode(Uploaded.serializer()).url

    /**
     * The answer is the device's full settings after the change, not just the changed field.
     */
    suspend fun changeDevice(change: DeviceChange): DeviceSettings =
        call("POST", "/api/v1/device", body(DeviceChange.serializer(), change)).decode(DeviceSettings.serializer())
    suspend fun setAppearance(appearance: Appearance): Appearance =
        call("PUT", "/api/v1/appearance", body(Appearance.serializer(), appearance)).decode(Appearance.serializer())

    /** Reports this desktop and takes the hand-offs waiting for it (the server may hold the call a while). */
    suspend fun handoffs(report: DesktopReport): List<Handoff> =
        call("POST", "/api/v1/handoffs", body(DesktopReport.serializer(), report), timeout = LONG_POLL)
            .decode(ListSerializer(Handoff.serializer()))

    suspend fun thread(ideaId: String): List<ThreadMessage> =
        call("GET", "/api/v1/ideas/${enc(ideaId)}/thread").decode(ListSerializer(ThreadMessage.serializer()))
    suspend fun post(ideaId: String, text: String): ThreadMessage =
        call("POST", "/api/v1/ideas/${enc(ideaId)}/thread", body(PostIn.serializer(), PostIn(text))).decode(ThreadMessage.serializer())
    suspend fun markRead(ideaId: String) { call("POST", "/api/v1/ideas/${enc(ideaId)}/read") }

    /** Replies by others since this client last asked (the server may hold the call a while). */
    suspend fun replies(limit: Int, client: String): List<ReplyNotice> =
        call("GET", "/api/v1/replies?limit=$limit&client=${enc(client)}", timeout = LONG_POLL)
            .decode(ListSerializer(ReplyNotice.serializer()))

    /** The ad for [client], or null when the server has none. */
    suspend fun ad(client: String): Ad? =
        call("GET", "/api/v1/ads?client=${enc(client)}").takeIf { it.isNotBlank() }?.decode(Ad.serializer())

    /**
     * Form encoding in UTF-8: "a b/c" becomes "a+b%2Fc".
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    /**
     * Serialises with the shared Json, so requests follow its encodeDefaults setting.
     */
    private fun <T> body(ser: KSerializer<T>, value: T) = HttpRequest.BodyPublishers.ofString(json.encodeToString(ser, value))

    private fun <T> String.decode(ser: KSerializer<T>): T = json.decodeFromString(ser, this)

    /**
     * The only place requests are sent: every public method funnels through here and gets either a
     * 2xx body or an exception.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: HttpRequest.BodyPublisher = HttpRequest.BodyPublishers.noBody(),
        type: String = "application/json",
        timeout: Duration = Duration.ofSeconds(30),
    ): String {
        // origin and path are joined as plain strings, so origin is expected without a trailing
        // slash. The timeout covers the wait for this one response.
        val request = HttpRequest.newBuilder(URI(origin + path)).timeout(timeout)
            .method(method, body).header("Content-Type", type)
        // Authorization is added only while a key is set, which is how sendCode and verify reach
        // the server before any session exists.
        key?.let { request.header("Authorization", "Bearer $it") }
        // sendAsync plus await suspends the coroutine instead of blocking a thread while the
        // request, or a held long poll, is open.
        val res = http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).await()
        if (res.statusCode() !in 200..299) {
            // Example: a 400 with body {"error":"Wrong code."} throws ApiException(400, "Wrong
            // code."). A 502 with an HTML body fails to parse, so the message falls back to "The
            // server answered 502.".
            val text = runCatching { json.decodeFromString(JsonObject.serializer(), res.body())["error"]?.jsonPrimitive?.content }
                .getOrNull() ?: "The server answered ${res.statusCode()}."
            throw ApiException(res.statusCode(), text)
        }
        // Returned as is; ad relies on an empty 2xx body meaning there is no ad.
        return res.body()
    }

    /**
     * LONG_POLL is twice the 30-second default, so a held poll ends with the server's answer
     * rather than a client timeout.
     */
    private companion object {
        // The server holds reply and hand-off polls up to ~20 s before answering "nothing new".
        val LONG_POLL: Duration = Duration.ofSeconds(60)
    }
}
