/*
 * Runs note sessions and dictation. A start claims the single session slot with compareAndSet,
 * then a coroutine on Dispatchers.Default loads the model and feeds audio through a Segmenter and
 * the recognizer, appending segments to the session's state. The audio comes from live capture
 * through the session's channel, or from a decoded recording. run turns the outcome into Done or
 * Error. save waits for an end state, may write the audio, then captures markdown to the pad and
 * frees the slot; discard frees it at once. Dictation comes from SherpaSpeech, with one current
 * Dictation in its own flow.
 */
package app.cybetra.core.notes

import app.cybetra.core.Idea
import app.cybetra.core.KeyValueStore
import app.cybetra.core.Pad
import app.cybetra.core.speech.SherpaSpeech
import app.cybetra.core.speech.problem
import app.cybetra.platform.nowMillis
import app.cybetra.speech.WhisperDownload
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Meeting notes and dictation. Notes come from a live source ([ears]) or a recording, are cut
 * into utterances and written down by the Whisper model ([download]); one session runs at a
 * time, and stays (Done or Error) until it is saved or discarded. Dictation runs through [speech].
 */
class Notes(
    private val ears: NotesDevice,
    private val download: WhisperDownload,
    private val store: KeyValueStore,
    private val scope: CoroutineScope,
    private val openScreen: () -> Unit,
    private val speech: SherpaSpeech,
) {
    /**
     * Null when idle; compareAndSet on it decides which start wins and which save or discard
     * clears it.
     */
    private val sessionFlow = MutableStateFlow<NoteSession?>(null)
    val session: StateFlow<NoteSession?> = sessionFlow

    /** Whether the current session was started from (and is followed by) the bubble. */
    @Volatile var inBubble = false
        private set

    private val dictationFlow = MutableStateFlow<Dictation?>(null)
    val dictation: StateFlow<Dictation?> = dictationFlow

    /** Whether the current dictation goes into the bubble's field. */
    @Volatile var dictationInBubble = false
        private set

    /**
     * Read from the store once; a missing or unknown name gives Text.
     */
    private val keepFlow = MutableStateFlow(
        NotesKeep.entries.firstOrNull { it.name == store.get(KEY_KEEP) } ?: NotesKeep.Text,
    )
    val keep: StateFlow<NotesKeep> = keepFlow

    /** The device's live sources, then a recording. */
    val offered: List<NoteSource> get() = ears.sources + NoteSource.File

    /**
     * Null when nothing is stored or the stored name is no longer an entry.
     */
    val lastSource: NoteSource? get() = NoteSource.entries.firstOrNull { it.name == store.get(KEY_SOURCE) }

    fun setKeep(keep: NotesKeep) {
        keepFlow.value = keep
        store.put(KEY_KEEP, keep.name)
    }

    /** Starts live notes from [source]; a File source asks for a recording instead. */
    fun start(source: NoteSource, inBubble: Boolean) {
        if (source == NoteSource.File) return pickRecording(inBubble)
        // begin returns null while another session holds the slot, and then nothing starts.
        val s = begin(source, null, inBubble, NotesState(live = true, startedAt = nowMillis(), hint = ears.startHint(source)))
            ?: return
        s.job = scope.launch(Dispatchers.Default) { run(s) { listen(s) } }
    }

    /**
     * A null path means nothing was chosen and no session starts; without a name, the file's own
     * name is used.
     */
    fun pickRecording(inBubble: Boolean) = ears.pickRecording { path, name ->
        if (path != null) startFile(path, name ?: File(path).name, inBubble)
    }

    /** Starts notes from the recording at [path]. */
    fun startFile(path: String, name: String, inBubble: Boolean = false) {
        val s = begin(NoteSource.File, name, inBubble, NotesState(live = false, startedAt = nowMillis())) ?: return
        s.job = scope.launch(Dispatchers.Default) { run(s) { read(s, path) } }
    }

    /** Stops the session if it runs and drops it, audio and all. */
    fun discard() {
        val s = sessionFlow.value ?: return
        // Clears the slot only if it still holds this session. Closing the channel, then
        // cancelling the job, ends the work.
        sessionFlow.compareAndSet(s, null)
        s.stop()
        s.job?.cancel()
    }

    /**
     * Saves the session as an idea titled [label], with its audio attached when [keep] says so;
     * live notes are stopped and finished first, a recording is read to its end. Null, with the
     * session kept, when the pad couldn't take it.
     */
    suspend fun save(pad: Pad, label: String): Idea? {
        val s = sessionFlow.value ?: return null
        // Only live notes are stopped; a recording is left to read to its end, and the save waits
        // for it.
        if (s.state.value.live) s.stop()
        // Suspends until Done or Error; an Error session is saved with the segments it had.
        val state = s.state.first { notesEnded(it.phase) }
        // The audio is written at most once, only when there is some, on the IO dispatcher.
        if (keep.value == NotesKeep.Audio && s.kept == null && s.wav.samples > 0) {
            s.kept = withContext(Dispatchers.IO) { ears.keepRecording(s.wav) }
        }
        // On null the session stays in the slot with any kept attachment, so saving can be tried
        // again.
        val idea = pad.capture(notesMarkdown(label, s.name, state.segments), listOfNotNull(s.kept)) ?: return null
        // A session that replaced this one during the waits is left alone.
        sessionFlow.compareAndSet(s, null)
        return idea
    }

    /** Starts dictation; [inBubble]: the bubble started it and follows its words. */
    fun dictate(inBubble: Boolean): Dictation {
        // An earlier dictation is cancelled and let go before the new one starts.
        dictationFlow.value?.let(::endDictation)
        dictationInBubble = inBubble
        return speech.dictate().also { dictationFlow.value = it }
    }

    /** Lets go of [d], stopping it if it still runs. */
    fun endDictation(d: Dictation) {
        // The flow is cleared only if it still holds d; d is cancelled either way.
        dictationFlow.compareAndSet(d, null)
        d.cancel()
    }

    /**
     * The words of the recording at [path] (a video's sound track when [video]): one paragraph for
     * a video, timed lines for a recording; null when no speech was heard. [progress] follows the
     * model download.
     */
    suspend fun transcribe(path: String, video: Boolean, progress: (Long, Long) -> Unit): String? =
        withContext(Dispatchers.Default) {
            val model = download.load(progress)
            val heard = mutableListOf<NoteSegment>()
            // Nothing stops this read early, so the whole file is heard; use closes the source
            // even on failure.
            ears.decode(path).use { pcm -> hear(pcm, model, { true }, heard::add) }
            when {
                heard.isEmpty() -> null
                video -> heard.joinToString(" ") { it.text }
                else -> timedLines(heard)
            }
        }

    private fun begin(source: NoteSource, name: String?, inBubble: Boolean, initial: NotesState): NoteSession? {
        val s = NoteSession(source, name, initial)
        // Only one session at a time: the losing start gets null and changes nothing.
        if (!sessionFlow.compareAndSet(null, s)) return null
        this.inBubble = inBubble
        store.put(KEY_SOURCE, source.name)
        if (!inBubble) openScreen()
        return s
    }

    /** Runs [body], then Done; a failure ends in Error with a message for the user. */
    private suspend fun run(s: NoteSession, body: suspend () -> Unit) {
        try {
            body()
            s.update { it.copy(phase = NotesPhase.Done, download = null) }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled session ends without being marked Error.
            throw e
        } catch (e: Exception) {
            s.update { it.copy(phase = NotesPhase.Error, error = problem(e), download = null) }
        }
    }

    /**
     * Download progress goes into the state and is cleared once the model is loaded.
     */
    private suspend fun model(s: NoteSession): OfflineRecognizer =
        download.load { done, total -> s.update { it.copy(download = done to total) } }
            .also { s.update { it.copy(download = null) } }

    private suspend fun listen(s: NoteSession) {
        val model = model(s)
        // Stopped while the model loaded: the source is never opened.
        if (s.audio.isClosedForSend) return
        // Blocks arrive from the device's thread through trySend; a source that ends by itself
        // closes the channel, just as stop does.
        val capture = ears.startCapture(s.source, { s.audio.trySend(it) }, { s.audio.close() })
        try {
            s.update { it.copy(phase = NotesPhase.Listening) }
            val cut = Segmenter()
            var heard = 0L
            // Runs until the channel is closed and drained. Each block is kept, counted for the
            // clock and cut, and any finished utterances are recognized before the next block.
            for (block in s.audio) {
                s.wav.push(block)
                heard += block.size
                cut.push(block).forEach { add(s, model, it) }
                s.update { it.copy(position = heard.toDouble() / SPEECH_RATE) }
            }
            // The utterance still open when the audio ends.
            cut.flush()?.let { add(s, model, it) }
        } finally {
            // Runs on success, failure and cancellation alike.
            capture.stop()
        }
    }

    private suspend fun read(s: NoteSession, path: String) {
        // The recording is decoded before the model loads, and use closes it whatever happens.
        ears.decode(path).use { pcm ->
            val model = model(s)
            s.update { it.copy(phase = NotesPhase.Transcribing, progress = 0f) }
            // stop closes the channel, which makes going false and ends the read early; progress
            // is samples read over pcm.size.
            hear(pcm, model, { !s.audio.isClosedForSend }, { segment -> s.update { it.copy(segments = it.segments + segment) } }) { block, at ->
                s.wav.push(block)
                s.update { it.copy(position = at.toDouble() / SPEECH_RATE, progress = at.toFloat() / pcm.size) }
            }
        }
    }

    /** Reads [pcm] a second at a time while [going], handing each utterance heard to [found]. */
    private fun hear(
        pcm: PcmSource,
        model: OfflineRecognizer,
        going: () -> Boolean,
        found: (NoteSegment) -> Unit,
        onBlock: (FloatArray, Int) -> Unit = { _, _ -> },
    ) {
        val cut = Segmenter()
        var at = 0
        while (at < pcm.size && going()) {
            // A second, 16000 samples, at a time: a 40000-sample recording reads 16000, 16000,
            // then 8000.
            val block = pcm.read(at, SPEECH_RATE)
            at += block.size
            // Recognition runs inline, so reading waits on each utterance.
            cut.push(block).forEach { u -> recognize(model, u)?.let(found) }
            onBlock(block, at)
        }
        cut.flush()?.let { u -> recognize(model, u)?.let(found) }
    }

    private fun add(s: NoteSession, model: OfflineRecognizer, u: Utterance) {
        recognize(model, u)?.let { segment -> s.update { it.copy(segments = it.segments + segment) } }
    }

    /**
     * A fresh stream for each utterance, released in finally; blank text gives null, so silence
     * adds no segment.
     */
    private fun recognize(model: OfflineRecognizer, u: Utterance): NoteSegment? {
        val stream = model.createStream()
        try {
            stream.acceptWaveform(u.samples, SPEECH_RATE)
            model.decode(stream)
            return model.getResult(stream).text.trim().takeIf { it.isNotEmpty() }?.let { NoteSegment(u.start, u.end, it) }
        } finally {
            stream.release()
        }
    }

    private companion object {
        const val KEY_KEEP = "notes.keep"
        const val KEY_SOURCE = "notes.lastSource"
    }
}

/** "m:ss" for [seconds]. */
fun clockLabel(seconds: Double): String = seconds.toInt().let { "%d:%02d".format(it / 60, it % 60) }

/**
 * A segment starting at 75.4 s with text "hi" becomes "- **1:15** hi".
 */
private fun timedLines(segments: List<NoteSegment>) = segments.joinToString("\n") { "- **${clockLabel(it.start)}** ${it.text}" }

/** The notes as an idea: the date label as title, the recording's name, then what was heard with its times. */
internal fun notesMarkdown(label: String, name: String?, segments: List<NoteSegment>) = buildString {
    // With no name, the "From" line is left out.
    append("# ").append(label).append("\n\n")
    if (name != null) append("From ").append(name).append("\n\n")
    append(if (segments.isEmpty()) "Nothing was heard." else timedLines(segments))
}
