/*
 * Downloads a fixed list of model files into one folder and tells which are present. fetch first
 * asks the server for each missing file's size with HEAD, so totalBytes counts them before any
 * bytes arrive. It then downloads each file into a .part file, resuming with a Range request where
 * a part already exists, and renames it into place once its length matches. Progress goes out
 * after every buffer read, and cancellation is checked before each read.
 */
package app.cybetra.speech

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * A set of model files kept in [dir] and fetched, when missing, from `[baseUrl]/[dir].name/<file>`.
 * A download goes to `<file>.part` first and is renamed once whole, so a broken download
 * resumes where it stopped and a half file is never taken for a model.
 */
class ModelFiles(
    val dir: File,
    private val names: List<String>,
    private val baseUrl: String = baseUrl(),
    private val http: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build(),
) {
    /** Sizes the server gave for files not yet here. */
    private val sizes = ConcurrentHashMap<String, Long>()

    fun file(name: String) = File(dir, name)

    /**
     * Only renamed files count; a .part file never does.
     */
    fun isDownloaded() = names.all { file(it).isFile }

    /** The whole set's bytes: files on disk, and for missing ones the size the server last gave. */
    val totalBytes: Long get() = names.sumOf { n -> file(n).takeIf { it.isFile }?.length() ?: sizes[n] ?: 0L }

    /** Downloads what is missing, reporting (bytes done, bytes in all); nothing is reported when all is here. */
    suspend fun fetch(progress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        val missing = names.filterNot { file(it).isFile }
        if (missing.isEmpty()) return@withContext
        dir.mkdirs()
        // Sizes first, so the total is right from the first report.
        missing.forEach { n -> size(n)?.let { sizes[n] = it } }
        // The starting count includes whole files and any parts already on disk, so a resumed
        // download's progress picks up where it stopped.
        var done = names.sumOf { file(it).takeIf { f -> f.isFile }?.length() ?: File(dir, "$it.part").length() }
        for (name in missing) {
            val part = File(dir, "$name.part")
            val from = part.length()
            // Example: a part of 1000 bytes asks for bytes=1000-, the rest of the file.
            val request = HttpRequest.newBuilder(url(name)).apply { if (from > 0) header("Range", "bytes=$from-") }.build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
            // 206 means the server honoured the Range; 200 means the whole file is coming.
            val resumed = response.statusCode() == 206
            if (response.statusCode() != 200 && !resumed) {
                response.body().close()
                throw IOException("Couldn't download $name (HTTP ${response.statusCode()})")
            }
            // A server that ignores Range sends the whole file again.
            if (!resumed) done -= from
            val length = response.headers().firstValueAsLong("Content-Length").orElse(-1)
            // Content-Length gives the body's size, which for a resumed request is only the rest,
            // so the kept bytes are added: part 1000 and Content-Length 4000 give 5000.
            val expected = if (length < 0) -1 else length + (if (resumed) from else 0)
            // From here on totalBytes uses this size in place of the one from HEAD.
            if (expected >= 0) sizes[name] = expected
            RandomAccessFile(part, "rw").use { out ->
                out.setLength(if (resumed) from else 0)
                // After setLength, writing starts at the end: after the kept bytes when resumed,
                // at 0 when the whole file comes again.
                out.seek(out.length())
                response.body().use { input ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        // Checked before every read, so a cancel stops the download within one
                        // buffer.
                        ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        // maxOf keeps the total from dropping below done when the server gave no
                        // size.
                        progress(done, maxOf(totalBytes, done))
                    }
                }
            }
            // A connection that drops early can end the body without an error; the part stays for next time.
            if (expected >= 0 && part.length() != expected) throw IOException("Download of $name stopped early")
            // renameTo reports failure by returning false, so that is turned into an IOException.
            if (!part.renameTo(file(name))) throw IOException("Couldn't keep $name")
        }
    }

    /**
     * A trailing slash on the base is dropped so exactly one slash comes before the folder name.
     */
    private fun url(name: String) = URI.create("${baseUrl.trimEnd('/')}/${dir.name}/$name")

    /** The file's size from a HEAD request, or null when the server doesn't say. */
    private fun size(name: String): Long? = runCatching {
        val head = HttpRequest.newBuilder(url(name)).method("HEAD", HttpRequest.BodyPublishers.noBody()).build()
        val response = http.send(head, HttpResponse.BodyHandlers.discarding())
        // Any status but 200, a missing header or a failed request gives null; that file's size
        // then becomes known only from its own download's response.
        if (response.statusCode() != 200) null
        else response.headers().firstValueAsLong("Content-Length").orElse(-1).takeIf { it >= 0 }
    }.getOrNull()

    /**
     * baseUrl takes an environment value only if it starts with "http", so a blank or malformed
     * one passes to the next source.
     */
    companion object {
        /** The streaming (dictation) model and its punctuation model, under [root]. */
        fun streaming(root: File) = ModelFiles(
            File(root, "streaming-v1"),
            listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt", "punct.int8.onnx", "punct-bpe.vocab"),
        )

        /** Where models come from: CYBETRA_MODELS_URL, else the server's /models (CYBETRA_API_URL, as Main reads it). */
        fun baseUrl(): String = System.getenv("CYBETRA_MODELS_URL")?.takeIf { it.startsWith("http") }
            ?: ((System.getenv("CYBETRA_API_URL")?.trimEnd('/')?.takeIf { it.startsWith("http") } ?: "https://notes.example") + "/models")
    }
}
