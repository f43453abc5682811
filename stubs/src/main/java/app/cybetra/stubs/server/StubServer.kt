/*
 * STAND-IN for the Cybetra server (the maker's service, which cannot be had here): a small HTTP
 * server on a loopback port that does the work of every route the desktop program calls, with the
 * data held by ServerData. Sign-in codes are printed to this program's log in place of e-mail; ads
 * are none unless its data holds one; the installer scripts are plain stand-ins (the command-line
 * app and the editor extension are other products). Releases and model files come from folders.
 *
 *   java -cp stubs.jar:<kotlin + serialization jars> app.cybetra.stubs.server.StubServerKt \
 *       [--port 8787] [--data DIR] [--releases DIR] [--models DIR] [--hold-ms 20000]
 *   (or: mvn -q -pl stubs exec:java -Dexec.args="--port 8787 ...")
 */
package app.cybetra.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.io.path.createTempDirectory

@Serializable private data class EmailIn(val email: String)
@Serializable private data class VerifyIn(val email: String, val code: String, val label: String = "")
@Serializable private data class SessionOut(val key: String, val email: String)
@Serializable private data class IdeaIn(val body: String, val attachments: List<Att> = emptyList())
@Serializable private data class PostIn(val text: String, val author: String? = null)
@Serializable private data class Uploaded(val url: String)
@Serializable private data class Failure(val error: String)

class StubServer private constructor(
    private val http: HttpServer,
    private val pool: ExecutorService,
    private val data: ServerData,
    private val releases: File?,
    private val models: File?,
    private val filesDir: File,
    private val tempFiles: Boolean,
) {
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun stop() {
        data.stopped = true
        data.wake()
        http.stop(0)
        pool.shutdownNow()
        if (tempFiles) filesDir.deleteRecursively()
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * Starts on loopback [port] (0: a free one). [dataDir] keeps data.json and the uploaded
         * files (none: memory and a temp folder); [holdMs] is how long the reply and hand-off
         * polls wait for something new.
         */
        fun start(
            port: Int = 0,
            dataDir: File? = null,
            releases: File? = null,
            models: File? = null,
            holdMs: Long = 20_000,
            sessionMs: Long = 90L * 24 * 3_600_000,
            log: (String) -> Unit = { println(it) },
        ): StubServer {
            dataDir?.mkdirs()
            val files = dataDir?.let { File(it, "files") } ?: createTempDirectory("cybetra-stub").toFile()
            files.mkdirs()
            val data = ServerData(dataDir?.let { File(it, "data.json") }, holdMs, sessionMs, log)
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            // Long polls each hold a thread, so the pool grows as they need.
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StubServer(http, pool, data, releases, models, files, dataDir == null)
            http.createContext("/") { ex -> server.handle(ex) }
            http.start()
            return server
        }
    }

    private fun handle(ex: HttpExchange) = ex.use {
        try {
            route(ex, ex.requestMethod, ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") })
        } catch (e: HttpError) {
            reply(ex, e.status, json.encodeToString(Failure.serializer(), Failure(e.message ?: "")))
        } catch (e: Exception) {
            reply(ex, 400, json.encodeToString(Failure.serializer(), Failure(e.message ?: e.toString())))
        }
    }

    private fun route(ex: HttpExchange, m: String, p: List<String>) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val s by lazy { data.session(key) }
        val get = m == "GET" || m == "HEAD"
        fun body() = ex.requestBody.readBytes().decodeToString()
        val api = if (p.size >= 2 && p[0] == "api" && p[1] == "v1") p.drop(2) else null
        when {
            api == listOf("auth", "code") && m == "POST" -> {
                data.sendCode(json.decodeFromString(EmailIn.serializer(), body()).email.trim()); reply(ex, 204)
            }
            api == listOf("auth", "verify") && m == "POST" -> {
                val v = json.decodeFromString(VerifyIn.serializer(), body())
                val (key, email) = data.verify(v.email.trim(), v.code.trim(), v.label)
                ok(ex, SessionOut.serializer(), SessionOut(key, email))
            }
            api == listOf("auth", "signout") && m == "POST" -> { key?.let(data::signOut); reply(ex, 204) }
            api == listOf("pad") && get -> ok(ex, PadOut.serializer(), data.pad(s))
            api == listOf("ideas") && m == "POST" -> {
                val i = json.decodeFromString(IdeaIn.serializer(), body())
                ok(ex, IdeaOut.serializer(), data.capture(s, i.body, i.attachments))
            }
            api?.size == 2 && api[0] == "ideas" && get -> ok(ex, IdeaOut.serializer(), data.find(s, api[1]))
            api?.size == 2 && api[0] == "ideas" && m == "PUT" ->
                ok(ex, IdeaOut.serializer(), data.editIdea(s, api[1], json.decodeFromString(IdeaIn.serializer(), body()).body))
            api?.size == 3 && api[0] == "ideas" && api[2] == "thread" && get ->
                ok(ex, ListSerializer(Message.serializer()), data.thread(s, api[1]))
            api?.size == 3 && api[0] == "ideas" && api[2] == "thread" && m == "POST" -> {
                val post = json.decodeFromString(PostIn.serializer(), body())
                ok(ex, Message.serializer(), data.post(s, api[1], post.text, post.author?.takeIf { it.isNotBlank() }))
            }
            api?.size == 3 && api[0] == "ideas" && api[2] == "read" && m == "POST" -> { data.markRead(s, api[1]); reply(ex, 204) }
            api == listOf("device") && m == "POST" ->
                ok(ex, DeviceSettings.serializer(), data.changeDevice(s, json.decodeFromString(DeviceChange.serializer(), body())))
            api == listOf("appearance") && m == "PUT" ->
                ok(ex, Appearance.serializer(), data.setAppearance(s, json.decodeFromString(Appearance.serializer(), body())))
            api == listOf("devices") && get -> ok(ex, ListSerializer(DeviceOut.serializer()), data.devices(s))
            api?.size == 3 && api[0] == "devices" && api[2] == "handoffs" && m == "POST" ->
                ok(ex, Handoff.serializer(), data.addHandoff(s, api[1], json.decodeFromString(Handoff.serializer(), body())))
            api == listOf("handoffs") && m == "POST" ->
                ok(ex, ListSerializer(Handoff.serializer()), data.takeHandoffs(s, json.decodeFromString(Report.serializer(), body())))
            api == listOf("replies") && get ->
                ok(ex, ListSerializer(Notice.serializer()), data.replies(s, q["limit"]?.toIntOrNull() ?: 50, q["client"] ?: "web"))
            api == listOf("ads") && get -> data.ad(q["client"] ?: "web")
                ?.let { ok(ex, Ad.serializer(), it) } ?: reply(ex, 204)
            // The ads table is the stand-in's data: this route fills or (with an empty body) clears it.
            api == listOf("ads") && m == "PUT" -> {
                data.setAd(q["client"] ?: "web", body().takeIf { it.isNotBlank() }?.let { json.decodeFromString(Ad.serializer(), it) })
                reply(ex, 204)
            }
            api == listOf("files") && m == "POST" -> {
                s // uploads need a session
                val id = data.addFile(ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream")
                ex.requestBody.use { input -> File(filesDir, id).outputStream().use { input.copyTo(it) } }
                val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
                ok(ex, Uploaded.serializer(), Uploaded("http://$host/files/$id"))
            }
            api == listOf("releases") && get ->
                reply(ex, 200, releases?.let(ReleaseFolder::manifest) ?: throw HttpError(404, "No releases."))
            p.size == 2 && p[0] == "files" && get ->
                serve(ex, File(filesDir, p[1]).takeIf { p[1].all(Char::isLetterOrDigit) }, data.fileType(p[1]) ?: "application/octet-stream")
            p.size == 2 && p[0] == "download" && get -> serve(ex, releases?.let { ReleaseFolder.file(it, p[1]) }, "application/octet-stream")
            p.size >= 2 && p[0] == "models" && get -> serve(ex, models?.let { inside(it, p.drop(1).joinToString("/")) }, "application/octet-stream")
            p == listOf("downloads", "install.sh") && get -> reply(ex, 200, Installers.cli(url), "text/x-shellscript")
            p == listOf("downloads", "install-vscode.sh") && get -> reply(ex, 200, Installers.editor(), "text/x-shellscript")
            // The web app is another product; its pages the desktop opens say so.
            p.firstOrNull() in setOf("", "pad", "everywhere") && get ->
                reply(ex, 200, "Cybetra server stand-in: the web app is not part of it.\n", "text/plain")
            else -> throw HttpError(404, "No route for $m /${p.joinToString("/")}")
        }
    }

    // -- replies ------------------------------------------------------------------------------

    private fun <T> ok(ex: HttpExchange, ser: KSerializer<T>, value: T) =
        reply(ex, 200, json.encodeToString(ser, value))

    private fun reply(ex: HttpExchange, status: Int, text: String? = null, type: String = "application/json") {
        // A HEAD answer carries no body.
        val bytes = text?.encodeToByteArray()?.takeIf { ex.requestMethod != "HEAD" }
        if (bytes != null) ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }

    /** Sends [file] with Content-Length, honouring one `Range: bytes=a-b` (for resumed downloads). */
    private fun serve(ex: HttpExchange, file: File?, type: String) {
        if (file == null || !file.isFile) throw HttpError(404, "Not found.")
        val len = file.length()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        var from = 0L
        var to = len - 1
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) from = (len - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
            else { from = a.toLong(); b.toLongOrNull()?.let { to = minOf(it, len - 1) } }
            if (from >= len || from > to) {
                ex.responseHeaders.add("Content-Range", "bytes */$len")
                ex.sendResponseHeaders(416, -1)
                return
            }
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/$len")
        }
        val count = to - from + 1
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", type)
        val status = if (range != null) 206 else 200
        if (ex.requestMethod == "HEAD") {
            // The JDK server sends no length of its own for HEAD.
            ex.responseHeaders.add("Content-Length", count.toString())
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, if (count == 0L) -1 else count)
        file.inputStream().use { input ->
            input.skipNBytes(from)
            var left = count
            val buf = ByteArray(64 * 1024)
            while (left > 0) {
                val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }
}


fun main(args: Array<String>) {
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = StubServer.start(
        port = opt("--port")?.toInt() ?: 8787,
        dataDir = opt("--data")?.let(::File),
        releases = opt("--releases")?.let(::File),
        models = opt("--models")?.let(::File),
        holdMs = opt("--hold-ms")?.toLong() ?: 20_000,
    )
    println("Cybetra server stand-in on ${server.url} (set CYBETRA_API_URL=${server.url})")
    Thread.currentThread().join()
}
