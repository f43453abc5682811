/*
 * Loads a sherpa-onnx streaming transducer model and a punctuation model from files under a root
 * directory, and exposes them as a StreamingModel. load fetches the files, reporting progress,
 * then builds one Loaded. It caches that instance behind a mutex, so callers share it until
 * release frees it. Loaded hands out Stream objects, each wrapping one OnlineStream over the
 * shared recognizer. A caller feeds audio with accept, reads text, checks atEndpoint, calls reset
 * after an utterance, calls finish to flush the tail and calls close to free the stream.
 */
package app.cybetra.desktop

import app.cybetra.core.notes.SPEECH_RATE
import app.cybetra.core.speech.SpeechStream
import app.cybetra.core.speech.StreamingModel
import app.cybetra.core.speech.StreamingRecognizer
import app.cybetra.speech.ModelFiles

import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlinePunctuation
import com.k2fsa.sherpa.onnx.OnlinePunctuationConfig
import com.k2fsa.sherpa.onnx.OnlinePunctuationModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

import java.io.File

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Streaming speech recognition on desktop through sherpa-onnx, with a
 * punctuation model applied to the recognized text.
 */
class DesktopSherpa(root: File) : StreamingModel {
    /**
     * Both isDownloaded and the download size come from this model file set.
     */
    private val files = ModelFiles.streaming(root)
    private val lock = Mutex()
    /**
     * This is null until a load succeeds, and null again after release. It is only touched while
     * holding lock.
     */
    private var loaded: Loaded? = null

    val isDownloaded: Boolean get() = files.isDownloaded()
    fun getDownloadBytes(): Long = files.totalBytes

    /**
     * withLock serializes loads, so a second caller waits and then gets the cached instance. If
     * fetch or the build throws, loaded stays null and the next call starts again from fetch.
     */
    override suspend fun load(progress: (Long, Long) -> Unit): StreamingRecognizer = lock.withLock {
        loaded ?: run {
            files.fetch(progress)
            Loaded(files).also { loaded = it }
        }
    }

    /** Frees the loaded models unless a load is in progress; the next load builds them again. */
    fun release() {
        // release is not a suspend function, so it uses tryLock rather than waiting. While a load
        // holds the lock, nothing is freed and the models stay cached.
        if (lock.tryLock()) {
            try {
                loaded?.close()
                loaded = null
            } finally {
                lock.unlock()
            }
        }
    }

    private class Loaded(private val files: ModelFiles) : StreamingRecognizer {
        /**
         * Field initializers run in order, so the recognizer exists before punctuation is built
         * and can be released by its failure handler. Rule 1 ends an utterance after 2.4 s of
         * trailing silence even with no speech, rule 2 after PAUSE_SECONDS of silence following
         * speech, and rule 3 once an utterance reaches 20 s.
         */
        private val recognizer = OnlineRecognizer(
            OnlineRecognizerConfig.builder()
                .setFeatureConfig(
                    FeatureConfig.builder().setSampleRate(SPEECH_RATE).setFeatureDim(80).build(),
                )
                .setOnlineModelConfig(
                    OnlineModelConfig.builder()
                        .setTransducer(
                            OnlineTransducerModelConfig.builder()
                                .setEncoder(path("encoder.int8.onnx"))
                                .setDecoder(path("decoder.int8.onnx"))
                                .setJoiner(path("joiner.int8.onnx"))
                                .build(),
                        )
                        .setTokens(path("tokens.txt"))
                        .setNumThreads(THREADS)
                        .setDebug(false)
                        .build(),
                )
                .setEnableEndpoint(true)
                .setEndpointConfig(
                    EndpointConfig.builder()
                        .setRule1(
                            EndpointRule.builder()
                                .setMustContainNonSilence(false)
                                .setMinTrailingSilence(2.4f)
                                .setMinUtteranceLength(0f)
                                .build(),
                        )
                        .setRule2(
                            EndpointRule.builder()
                                .setMustContainNonSilence(true)
                                .setMinTrailingSilence(PAUSE_SECONDS)
                                .setMinUtteranceLength(0f)
                                .build(),
                        )
                        .setRule3(
                            EndpointRule.builder()
                                .setMustContainNonSilence(false)
                                .setMinTrailingSilence(0f)
                                .setMinUtteranceLength(20f)
                                .build(),
                        )
                        .build(),
                )
                .setDecodingMethod("greedy_search")
                .build(),
        )

        // Should this fail, the recognizer already built is released, so a failed load leaks none.
        private val punctuation = runCatching { OnlinePunctuation(
            OnlinePunctuationConfig.builder()
                .setModel(
                    OnlinePunctuationModelConfig.builder()
                        .setCnnBilstm(path("punct.int8.onnx"))
                        .setBpeVocab(path("punct-bpe.vocab"))
                        .setNumThreads(1)
                        .setDebug(false)
                        .build(),
                )
                .build(),
        ) }.onFailure { recognizer.release() }.getOrThrow()

        /**
         * The native loaders receive absolute paths of files inside the model set.
         */
        private fun path(name: String) = files.file(name).absolutePath

        override fun newStream(): SpeechStream = Stream(recognizer, recognizer.createStream())

        /**
         * Input is trimmed and lowercased before the model adds punctuation, so "  HELLO there "
         * goes in as "hello there".
         */
        override fun punctuate(text: String): String =
            punctuation.addPunctuation(text.trim().lowercase())

        /**
         * This frees the native memory of both models. Streams made by newStream are freed
         * separately by their own close.
         */
        fun close() {
            recognizer.release()
            punctuation.release()
        }
    }

    private class Stream(
        private val recognizer: OnlineRecognizer,
        private val stream: OnlineStream,
    ) : SpeechStream {
        override fun accept(samples: FloatArray) {
            stream.acceptWaveform(samples, SPEECH_RATE)
            // The loop decodes every ready frame, so text() afterwards covers all audio accepted
            // so far. Samples too few for a frame wait for the next accept.
            while (recognizer.isReady(stream)) recognizer.decode(stream)
        }

        override fun text(): String = recognizer.getResult(stream).text

        /**
         * This turns true once any endpoint rule configured in Loaded fires. The caller then takes
         * text() and calls reset.
         */
        override fun atEndpoint(): Boolean = recognizer.isEndpoint(stream)

        /**
         * This clears the decoded text and endpoint state, so the next utterance starts empty on
         * the same stream.
         */
        override fun reset() = recognizer.reset(stream)

        // Pads with half a second of silence so the last words get decoded.
        override fun finish() {
            stream.acceptWaveform(FloatArray(8000), SPEECH_RATE)
            // Marking the input finished lets the decoder process the final partial frames in the
            // loop below.
            stream.inputFinished()
            while (recognizer.isReady(stream)) recognizer.decode(stream)
        }

        override fun close() = stream.release()
    }

    private companion object {
        /**
         * This thread count applies to the transducer only; the punctuation model runs on one
         * thread.
         */
        const val THREADS = 2

        /** A pause this long after speech ends an utterance. */
        const val PAUSE_SECONDS = 0.8f
    }
}
