/*
 * Runs live dictation. A streaming model is loaded with download progress, microphone audio goes
 * through the Dictation's audio channel into a recognizer stream, and each ended utterance is
 * punctuated and appended to the words while the unfinished one is shown after them. Closing the
 * channel ends the loop; the last words are then decoded and the phase goes to Done, or to Error
 * with a message from problem. Every change reaches the user through d.update on the Dictation's
 * state.
 */
package app.cybetra.core.speech

import app.cybetra.core.notes.Capture
import app.cybetra.core.notes.CaptureError
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationPhase
import app.cybetra.core.notes.joinWords
import app.cybetra.core.notes.level
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A streaming speech model, fetched and built on first use. */
interface StreamingModel {
    /** The recognizer, downloading the model first if needed (progress as bytes done, bytes in all). */
    suspend fun load(progress: (Long, Long) -> Unit): StreamingRecognizer
}

interface StreamingRecognizer {
    fun newStream(): SpeechStream
    /** [text] with capitals and punctuation. */
    fun punctuate(text: String): String
}

/** One stream of 16 kHz audio being recognized, utterance by utterance. */
interface SpeechStream {
    fun accept(samples: FloatArray)
    /** The current utterance's words so far. */
    fun text(): String
    /** True once the current utterance has ended; [reset] starts the next. */
    fun atEndpoint(): Boolean
    fun reset()
    /** No more audio: the last words get decoded. */
    fun finish()
    fun close()
}

/**
 * Dictation through a streaming model: [listenForDictation] opens the microphone, and each
 * finished utterance is punctuated and added to the words.
 */
class SherpaSpeech(
    private val provider: StreamingModel,
    private val listenForDictation: suspend (onAudio: (FloatArray) -> Unit, onEnded: () -> Unit) -> Capture,
    private val scope: CoroutineScope,
) {
    /**
     * The work starts on Dispatchers.Default and the Dictation comes back at once; its job lets
     * the caller cancel the run.
     */
    fun dictate(): Dictation = Dictation().also { d ->
        d.job = scope.launch(Dispatchers.Default) { run(d) }
    }

    private suspend fun run(d: Dictation) {
        // Held outside the try so finally can stop the microphone and close the stream however the
        // run ends.
        var capture: Capture? = null
        var stream: SpeechStream? = null
        try {
            val recognizer = provider.load { done, total -> d.update { it.copy(download = done to total) } }
            // Clearing download marks the model as ready.
            d.update { it.copy(download = null) }
            val s = recognizer.newStream().also { stream = it }
            // Stopped while the model loaded: the microphone is not opened at all.
            if (!d.audio.isClosedForSend) capture = listenForDictation({ d.audio.trySend(it) }, { d.audio.close() })
            d.update { it.copy(phase = DictationPhase.Listening) }
            var said = ""
            // Loops until the audio channel is closed, feeding each block and then publishing the
            // words so far with that block's level.
            for (block in d.audio) {
                s.accept(block)
                var heard = s.text()
                // At an endpoint the utterance is punctuated once and moved into said; reset
                // empties the stream so the next utterance's text starts fresh.
                if (s.atEndpoint()) {
                    if (heard.isNotBlank()) said = joinWords(said, recognizer.punctuate(heard))
                    s.reset()
                    heard = ""
                }
                d.update { it.copy(words = joinWords(said, heard), level = level(block)) }
            }
            // The microphone is stopped before finish, so the tail is decoded from what already
            // arrived.
            d.update { it.copy(phase = DictationPhase.Finishing, level = 0f) }
            capture?.stop()
            // Nulled so finally doesn't stop the capture a second time.
            capture = null
            s.finish()
            val last = s.text()
            if (last.isNotBlank()) said = joinWords(said, recognizer.punctuate(last))
            d.update { it.copy(words = said, phase = DictationPhase.Done) }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine ends as cancelled; finally still cleans up.
            throw e
        } catch (e: Exception) {
            // Download progress and level are cleared with the error so no stale bar or meter
            // stays on screen.
            d.update { it.copy(phase = DictationPhase.Error, error = problem(e), download = null, level = 0f) }
        } finally {
            capture?.stop()
            stream?.close()
            // Cancelled: what was said stays, and the dictation ends.
            if (d.state.value.active) d.update { it.copy(phase = DictationPhase.Done, level = 0f) }
        }
    }
}

/** A failure put for the user. */
internal fun problem(e: Exception): String = when (e) {
    is CaptureError -> e.message.orEmpty()
    is IOException -> "Couldn't get speech ready. Check the connection and try again."
    else -> e.message ?: "Speech stopped unexpectedly."
}
