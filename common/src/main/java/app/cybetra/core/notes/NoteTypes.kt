/*
 * Types shared by notes and dictation: the source and keep choices, the phases, and the immutable
 * states that a run publishes. A NoteSession or Dictation holds a state flow that readers watch
 * and that changes only through update, plus an unlimited channel that audio producers send into
 * and the worker drains. It also holds the Job doing that work. Closing the channel is how stop
 * asks the worker to finish what it has, rather than cancelling it.
 */
package app.cybetra.core.notes

import app.cybetra.core.Attachment
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

enum class NoteSource(val label: String, val hint: String) {
    Call("A call", "Your microphone and what this computer plays"),
    Screen("Something playing", "A video, a webinar, a podcast on this computer"),
    Room("The room", "What your microphone hears"),
    File("A recording", "An audio or video file"),
}

/** Whether the audio stays with the notes once they are saved. */
enum class NotesKeep(val label: String, val hint: String) {
    Text("Notes only", "The audio is dropped once the notes are written."),
    Audio("Notes + audio", "The recording is attached to the saved notes."),
}

/**
 * Done and Error are the end states; notesEnded tests for them.
 */
enum class NotesPhase { Starting, Listening, Transcribing, Done, Error }

/** Something heard, [start] to [end] in seconds from the start of the audio. */
data class NoteSegment(val start: Double, val end: Double, val text: String)

data class NotesState(
    val phase: NotesPhase = NotesPhase.Starting,
    /** Heard as it happens, rather than read from a recording. */
    val live: Boolean,
    /** Seconds of audio taken in so far: the clock. */
    val position: Double = 0.0,
    val segments: List<NoteSegment> = emptyList(),
    val startedAt: Long,
    val error: String? = null,
    /** What the device says while the source opens. */
    val hint: String? = null,
    /** A recording's share transcribed, 0 to 1. */
    val progress: Float? = null,
    /** The model download (bytes done, bytes in all) while there is one. */
    val download: Pair<Long, Long>? = null,
)

/** One run of notes, live or from a recording called [name]. */
class NoteSession internal constructor(val source: NoteSource, val name: String?, initial: NotesState) {
    private val mutable = MutableStateFlow(initial)
    val state: StateFlow<NotesState> = mutable
    /**
     * Unlimited, so a device thread's trySend never waits or drops for lack of room; blocks queue
     * when recognition lags.
     */
    internal val audio = Channel<FloatArray>(Channel.UNLIMITED)
    /**
     * Set by the code that launches the worker; cancel relies on it.
     */
    internal var job: Job? = null
    /**
     * Every block heard or read goes here, for saving with the notes.
     */
    internal val wav = AdpcmWav()
    /**
     * The audio once written as an attachment, so a repeated save reuses it instead of writing it
     * again.
     */
    internal var kept: Attachment? = null

    /**
     * MutableStateFlow.update may run change more than once when updates race, so change should
     * only compute a new state.
     */
    internal fun update(change: (NotesState) -> NotesState) = mutable.update(change)

    /** Stops listening (or reading the recording); what was taken in is finished, then Done. */
    fun stop() {
        // Ends the worker's loop over the channel once queued blocks are drained; the job itself
        // runs on.
        audio.close()
    }
}

internal fun notesEnded(phase: NotesPhase) = phase == NotesPhase.Done || phase == NotesPhase.Error

/**
 * For preselected, offered [Room, File] with last Call and fallback Room gives Room; with nothing
 * offered it gives null.
 */
object NotesChoices {
    /** The bubble floats over calls, so that is its likely pick. */
    val BUBBLE_DEFAULT = NoteSource.Call
    val SCREEN_DEFAULT = NoteSource.Room

    /** The source to mark: the last one used if still offered, else [fallback], else the first. */
    fun preselected(offered: List<NoteSource>, last: NoteSource?, fallback: NoteSource): NoteSource? =
        last?.takeIf { it in offered } ?: fallback.takeIf { it in offered } ?: offered.firstOrNull()
}

/** [words] after [before], with one space between unless [before] ends in space or is empty. */
fun joinWords(before: String, words: String): String = when {
    // joinWords("Hello", "  world") gives "Hello world", joinWords("", " hi") gives "hi", and
    // blank words leave before as it is.
    words.isBlank() -> before
    before.isEmpty() || before.last().isWhitespace() -> before + words.trimStart()
    else -> "$before ${words.trimStart()}"
}

enum class DictationPhase { Loading, Listening, Finishing, Done, Error }

data class DictationState(
    /** All the words so far: finished sentences, then what is being heard. */
    val words: String = "",
    val phase: DictationPhase = DictationPhase.Loading,
    val error: String? = null,
    /** The model download (bytes done, bytes in all) while there is one. */
    val download: Pair<Long, Long>? = null,
    /** The voice's loudness, 0 to 1. */
    val level: Float = 0f,
) {
    /**
     * True in Loading, Listening and Finishing.
     */
    val active: Boolean get() = phase != DictationPhase.Done && phase != DictationPhase.Error
}

/** Words spoken into a field. */
class Dictation internal constructor() {
    private val mutable = MutableStateFlow(DictationState())
    val state: StateFlow<DictationState> = mutable
    internal val audio = Channel<FloatArray>(Channel.UNLIMITED)
    internal var job: Job? = null

    /**
     * As with notes, change may run more than once when updates race.
     */
    internal fun update(change: (DictationState) -> DictationState) = mutable.update(change)

    /** Stops listening; the words still being heard are finished, then Done. */
    fun stop() {
        audio.close()
    }

    /** Stops at once: the words so far stay, the unfinished last ones are dropped. */
    fun cancel() {
        // Closing first means no more audio is taken; cancelling the job drops whatever the worker
        // was still hearing.
        audio.close()
        job?.cancel()
    }
}
