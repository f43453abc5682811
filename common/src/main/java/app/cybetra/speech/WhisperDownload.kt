/*
 * Gives out one shared Whisper recognizer. load, under a mutex, downloads the three model files
 * through ModelFiles if they are missing, builds an offline recognizer on two threads from their
 * paths, and keeps it, so later calls return it at once. Callers that arrive during a load wait
 * for it rather than downloading again.
 */
package app.cybetra.speech

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The Whisper model that writes notes: fetched into [dir] on first use, then built once and kept. */
class WhisperDownload(dir: File, baseUrl: String = ModelFiles.baseUrl()) {
    val files = ModelFiles(dir, listOf(ENCODER, DECODER, TOKENS), baseUrl)
    /**
     * A coroutine Mutex, so callers waiting through a long download suspend rather than block a
     * thread.
     */
    private val lock = Mutex()
    private var loaded: OfflineRecognizer? = null

    /** The recognizer, downloading the model first if needed (progress as bytes done, bytes in all). */
    suspend fun load(progress: (Long, Long) -> Unit): OfflineRecognizer = lock.withLock {
        // Kept only once fetch and construction both succeed, so a failure is retried next time.
        loaded ?: run {
            files.fetch(progress)
            val model = OfflineModelConfig.builder()
                .setWhisper(
                    OfflineWhisperModelConfig.builder()
                        .setEncoder(files.file(ENCODER).absolutePath)
                        .setDecoder(files.file(DECODER).absolutePath)
                        .build(),
                )
                .setTokens(files.file(TOKENS).absolutePath)
                .setNumThreads(2)
                .build()
            OfflineRecognizer(OfflineRecognizerConfig.builder().setOfflineModelConfig(model).build()).also { loaded = it }
        }
    }

    private companion object {
        const val ENCODER = "encoder.int8.onnx"
        const val DECODER = "decoder.int8.onnx"
        const val TOKENS = "tokens.txt"
    }
}
