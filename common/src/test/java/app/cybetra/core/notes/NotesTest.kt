/*
 * Drives Notes end to end against a stub server: live capture, picked recordings, saving as an
 * idea, dictation, transcription and the Compose screen. Ears acts as the capture device: it plays
 * queued sample blocks on a thread and decodes files with Java Sound. Streaming builds a real
 * sherpa-onnx online recognizer whose load blocks on gate until a test completes it. The stub
 * server serves the whisper-base-v1 model files for WhisperDownload and logs sign-in codes, which
 * signedIn polls. All tests share one temp directory and one coroutine scope, torn down after each
 * test.
 */
package app.cybetra.core.notes

import app.cybetra.core.MemStore
import app.cybetra.core.MemSecret
import app.cybetra.core.Disk
import app.cybetra.api.HttpPadApi
import app.cybetra.core.Attachment
import app.cybetra.core.KeyValueStore
import app.cybetra.core.MediaKind
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.speech.SherpaSpeech
import app.cybetra.core.speech.SpeechStream
import app.cybetra.core.speech.StreamingModel
import app.cybetra.core.speech.StreamingRecognizer
import app.cybetra.speech.PcmFile
import app.cybetra.speech.WhisperDownload
import app.cybetra.stubs.server.StubServer
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.ByteArrayInputStream
import java.io.File
import java.net.http.HttpClient
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import app.cybetra.ui.NotesScreen

class NotesTest {
    /**
     * Holds served models, downloads, decoded PCM, written WAVs and the kept recording. Stop
     * deletes all of it.
     */
    private val dir = Files.createTempDirectory("notes").toFile()
    /**
     * The six trailing digits of each stub server log line are queued here for signedIn to poll.
     */
    private val codes = LinkedBlockingQueue<String>()
    private val server = StubServer.start(
        models = File(dir, "served").apply {
            listOf("encoder.int8.onnx", "decoder.int8.onnx", "tokens.txt").forEach { File(this, "whisper-base-v1/$it").apply { parentFile.mkdirs() }.writeText(it) }
        },
        log = { line -> Regex("""\d{6}$""").find(line)?.let { codes += it.value } },
    )
    /**
     * SupervisorJob keeps one failing child from cancelling the others. Stop cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ears = Ears()
    /**
     * Held open so a test can see the download report before the model load finishes. Only the
     * dictation test completes it.
     */
    private val gate = CompletableDeferred<Unit>()
    /**
     * Counts the openScreen calls Notes makes.
     */
    private var opened = 0

    @AfterEach
    fun stop() {
        scope.cancel()
        server.stop()
        dir.deleteRecursively()
    }

    /** A device that plays [feed] as its source and reads recordings with Java Sound. */
    private inner class Ears : NotesDevice {
        /**
         * Blocks handed to onAudio in order on a background thread.
         */
        var feed = emptyList<FloatArray>()
        /**
         * When set, startCapture throws it instead of starting.
         */
        var fail: CaptureError? = null
        /**
         * The path pickRecording hands back. Null means nothing was picked.
         */
        var picked: String? = null
        /**
         * Volatile because the feeding thread reads it while stopping the capture sets it from
         * another thread.
         */
        @Volatile var stopped = false
        /**
         * Every recording passed to keepRecording, so tests can assert how many were kept and
         * their length.
         */
        val kept = mutableListOf<AdpcmWav>()

        override val sources = listOf(NoteSource.Call, NoteSource.Room)
        override fun startHint(source: NoteSource) = "Opening ${source.label}"
        override suspend fun startCapture(source: NoteSource, onAudio: (FloatArray) -> Unit, onEnded: () -> Unit): Capture {
            fail?.let { throw it }
            stopped = false
            // Feeding runs on its own thread so startCapture returns at once. Blocks still queued
            // after stop are skipped, and onEnded is never called.
            thread { feed.forEach { if (!stopped) onAudio(it) } }
            // Stopping the returned capture only sets the flag the feeding thread checks.
            return Capture { stopped = true }
        }
        /**
         * Passes the file name with the path, or two nulls when nothing was picked.
         */
        override fun pickRecording(done: (path: String?, name: String?) -> Unit) = done(picked, picked?.let { File(it).name })
        override suspend fun decode(path: String): PcmSource = AudioSystem.getAudioInputStream(File(path)).use { input ->
            val bytes = input.readAllBytes()
            // Reads the bytes as 16-bit little-endian samples and scales them by 1/32768.
            val pcm = FloatArray(bytes.size / 2) { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(it * 2) / 32768f }
            // Resamples from the file's own rate, writes the result to a temp raw PCM file and
            // returns what the writer's finish gives.
            PcmFile.Writer(File.createTempFile("pcm", ".raw", dir)).apply { write(Resampler(input.format.sampleRate.toInt()).push(pcm)) }.finish()
        }
        override fun keepRecording(audio: AdpcmWav): Attachment {
            kept += audio
            // Every kept recording overwrites the same kept.wav.
            val file = File(dir, "kept.wav").apply { outputStream().use { audio.writeTo(it::write) } }
            return Attachment(MediaKind.Audio, file.path, "audio/wav")
        }
    }

    /** The streaming model as the desktop builds it on sherpa-onnx; its load waits for [gate] after a first report. */
    private inner class Streaming : StreamingModel {
        override suspend fun load(progress: (Long, Long) -> Unit): StreamingRecognizer {
            // Reports 1 of 2 before waiting, so a test can see the download state while the load
            // is held at gate.
            progress(1, 2)
            gate.await()
            // The recognizer gets files named tokens, e, d and j, each holding only its own name.
            val file = { n: String -> File(dir, n).apply { writeText(n) }.path }
            // Rule 2 ends an utterance after 0.8 s of trailing silence once non-silence was heard.
            // With no minimum length, short sentences still end.
            val pause = EndpointRule.builder().setMustContainNonSilence(true).setMinTrailingSilence(0.8f).setMinUtteranceLength(0f).build()
            val recognizer = OnlineRecognizer(
                OnlineRecognizerConfig.builder()
                    .setOnlineModelConfig(
                        OnlineModelConfig.builder().setTokens(file("tokens")).setTransducer(
                            OnlineTransducerModelConfig.builder().setEncoder(file("e")).setDecoder(file("d")).setJoiner(file("j")).build(),
                        ).build(),
                    )
                    .setEnableEndpoint(true)
                    .setEndpointConfig(EndpointConfig.builder().setRule2(pause).build())
                    .build(),
            )
            return object : StreamingRecognizer {
                // Punctuation only appends a full stop, which the dictation assertions rely on.
                override fun punctuate(text: String) = "$text."
                override fun newStream(): SpeechStream = recognizer.createStream().let { s ->
                    object : SpeechStream {
                        override fun accept(samples: FloatArray) {
                            s.acceptWaveform(samples, SPEECH_RATE)
                            // Every frame that is ready is decoded after each push, so text() is
                            // current.
                            while (recognizer.isReady(s)) recognizer.decode(s)
                        }
                        override fun text() = recognizer.getResult(s).text
                        override fun atEndpoint() = recognizer.isEndpoint(s)
                        override fun reset() = recognizer.reset(s)
                        override fun finish() {
                            s.inputFinished()
                            // After input ends, the remaining frames are drained so the last words
                            // reach text().
                            while (recognizer.isReady(s)) recognizer.decode(s)
                        }
                        override fun close() = s.release()
                    }
                }
            }
        }
    }

    /**
     * Each call builds a fresh Notes over the shared device and scope. The nanoTime in the folder
     * name gives every instance its own download directory. Dictation captures through Ears as the
     * Room source.
     */
    private fun notes(store: KeyValueStore = MemStore()) = Notes(
        ears = ears,
        download = WhisperDownload(File(dir, "whisper-${System.nanoTime()}/whisper-base-v1"), server.url + "/models"),
        store = store,
        scope = scope,
        openScreen = { opened++ },
        speech = SherpaSpeech(Streaming(), { onAudio, onEnded -> ears.startCapture(NoteSource.Room, onAudio, onEnded) }, scope),
    )

    /** A 16-bit WAV at 48 kHz, as a recorder would leave it. */
    private fun wav(samples: FloatArray): String {
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Each float becomes a signed 16-bit little-endian sample, matching the format below.
        samples.forEach { bytes.putShort((it * 32767).toInt().toShort()) }
        val format = AudioFormat(48_000f, 16, 1, true, false)
        val file = File.createTempFile("call", ".wav", dir)
        // Writes a mono WAVE file at 48 kHz with one frame per sample.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes.array()), format, samples.size.toLong()), AudioFileFormat.Type.WAVE, file)
        return file.path
    }

    /**
     * Requests a code, waits up to 5 s for it to appear in the server log, verifies it and hands
     * the session to a new Pad backed by in-memory stores.
     */
    private suspend fun signedIn(): Pad {
        val signIn = SignIn(HttpPadApi(server.url, HttpClient.newHttpClient()), "Test")
        signIn.sendCode("ann@example.org")
        val session = signIn.verify("ann@example.org", codes.poll(5, TimeUnit.SECONDS)!!)
        val pad = Pad(
            HttpPadApi(server.url, HttpClient.newHttpClient()), MemStore(),
            MemSecret(), scope, "desktop", {}, Disk,
        )
        pad.signIn(session)
        return pad
    }

    /**
     * Waits for the first state that passes test, failing after 10 s instead of hanging.
     */
    private suspend fun <T> StateFlow<T>.until(test: (T) -> Boolean): T = withTimeout(10_000) { first(test) }
    /**
     * Returns segment starts in seconds, rounded to tenths.
     */
    private fun starts(state: NotesState) = state.segments.map { Math.round(it.start * 10) / 10.0 }

    @Test
    fun `live notes listen with a clock, cut what is heard into timed segments and end on stop`() = runBlocking {
        val store = MemStore()
        val notes = notes(store)
        // twoStretches lasts 4.5 s, fed in blocks of 1600 samples.
        ears.feed = twoStretches().blocks(1600)
        notes.start(NoteSource.Room, inBubble = false)
        val s = notes.session.value!!
        // Before any audio arrives, the state shows the device's hint for the chosen source.
        assertEquals("Opening The room", s.state.value.hint)
        assertEquals(1, opened)
        // The session is still Listening once the whole 4.5 s has been heard.
        assertEquals(NotesPhase.Listening, s.state.until { it.position >= 4.5 }.phase)
        // A second start while a session runs leaves the current session in place.
        notes.start(NoteSource.Call, inBubble = false)
        assertSame(s, notes.session.value, "one session at a time")
        s.stop()
        val done = s.state.until { notesEnded(it.phase) }
        assertEquals(NotesPhase.Done, done.phase)
        // Stopping the session also stops the device capture.
        assertTrue(ears.stopped)
        assertEquals(listOf(0.0, 2.5), starts(done))
        assertEquals(listOf("(speech)", "(speech)"), done.segments.map { it.text })
        // A new Notes on the same store remembers the last source used.
        assertEquals(NoteSource.Room, notes(store).lastSource)

        val denied = notes()
        // The failure is set after denied is built, so it hits this start. The session ends in
        // Error with the reason's message.
        ears.fail = CaptureError(CaptureError.Reason.Denied)
        denied.start(NoteSource.Call, inBubble = true)
        assertTrue(denied.inBubble)
        val error = denied.session.value!!.state.until { notesEnded(it.phase) }
        assertEquals(NotesPhase.Error to CaptureError.Reason.Denied.message, error.phase to error.error)
    }

    @Test
    fun `notes from a picked recording are decoded and transcribed, and can be discarded`() = runBlocking {
        val notes = notes()
        // The recording is written at 48 kHz, so decode has to resample it.
        ears.picked = wav(twoStretches(48_000))
        notes.pickRecording(inBubble = true)
        val s = notes.session.value!!
        assertTrue(notes.inBubble)
        assertEquals(File(ears.picked!!).name, s.name)
        val done = s.state.until { notesEnded(it.phase) }
        // A finished file reports a progress of exactly 1.
        assertEquals(NotesPhase.Done to 1f, done.phase to done.progress)
        assertEquals(listOf(0.0, 2.5), starts(done))
        notes.discard()
        assertNull(notes.session.value)

        // A cancelled pick opens no session.
        ears.picked = null
        notes.pickRecording(inBubble = false)
        assertNull(notes.session.value)
    }

    @Test
    fun `notes save as an idea titled with the date label, with the audio only when the keep mode says`() = runBlocking {
        val pad = signedIn()
        val store = MemStore()
        val notes = notes(store)
        // The keep mode is stored, so a new Notes on the same store reads it back.
        notes.setKeep(NotesKeep.Audio)
        assertEquals(NotesKeep.Audio, notes(store).keep.value)
        val recording = wav(twoStretches(48_000))
        // startFile takes a path and a display name directly, skipping the pick.
        notes.startFile(recording, "call.wav")
        // The idea is titled with the given label, names the source file and lists each segment
        // with its start as minutes:seconds.
        val idea = notes.save(pad, "Mon 1 June")!!
        assertEquals("# Mon 1 June\n\nFrom call.wav\n\n- **0:00** (speech)\n- **0:02** (speech)", idea.body)
        assertEquals(listOf(MediaKind.Audio), idea.attachments.map { it.kind })
        // 4.5 s resampled from 48 kHz to 16 kHz is 72,000 samples.
        assertEquals(72_000L, ears.kept.single().samples)
        // Saving ends the session.
        assertNull(notes.session.value)

        notes.setKeep(NotesKeep.Text)
        notes.startFile(recording, "call.wav")
        // In Text mode nothing is attached and keepRecording isn't called again, so kept still
        // holds one recording.
        assertEquals(emptyList(), notes.save(pad, "Mon 1 June")!!.attachments)
        assertEquals(1, ears.kept.size)
    }

    @Test
    fun `dictation shows the download, words as they come and the voice level, and ends on stop`() = runBlocking {
        val notes = notes()
        ears.feed = (voice(1.0) + quiet(1.5) + voice(1.0)).blocks(1600)
        val d = notes.dictate(inBubble = true)
        assertTrue(notes.dictationInBubble)
        assertSame(d, notes.dictation.value)
        // The load has reported 1 of 2 and is now held at gate.
        d.state.until { it.download == 1L to 2L }
        gate.complete(Unit)
        // The pause ended the first sentence; the second is still being heard.
        val hearing = d.state.until { it.words == "(speech). (speech)" }
        assertEquals(DictationPhase.Listening, hearing.phase)
        assertTrue(hearing.level > 0.5)
        d.stop()
        val done = d.state.until { !it.active }
        // On stop the stream is finished and the last sentence gets its full stop too.
        assertEquals(DictationPhase.Done to "(speech). (speech).", done.phase to done.words)
        // endDictation clears the current dictation.
        notes.endDictation(d)
        assertNull(notes.dictation.value)

        // The given message, not the reason's default, becomes the state's error.
        ears.fail = CaptureError(CaptureError.Reason.NoAudio, "No microphone")
        val failed = notes.dictate(inBubble = false).state.until { !it.active }
        assertEquals(DictationPhase.Error to "No microphone", failed.phase to failed.error)
    }

    @Test
    fun `a reaction's video is transcribed as a paragraph, a recording as timed lines, silence as nothing`() = runBlocking {
        val notes = notes()
        val path = wav(twoStretches(48_000))
        var downloaded = 0L
        // True gives one paragraph of words joined by spaces. The callback sees the model download
        // progress from the stub server.
        assertEquals("(speech) (speech)", notes.transcribe(path, true) { done, _ -> downloaded = done })
        assertTrue(downloaded > 0)
        // False gives the same timed list lines as a saved note.
        assertEquals("- **0:00** (speech)\n- **0:02** (speech)", notes.transcribe(path, false) { _, _ -> })
        // Two seconds of silence give null, not an empty string.
        assertNull(notes.transcribe(wav(quiet(2.0, 48_000)), true) { _, _ -> })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the notes screen starts a source, shows the running panel and saves with Ctrl+Enter`() = runComposeUiTest {
        // runBlocking is used because signedIn suspends.
        val pad = runBlocking { signedIn() }
        val notes = notes()
        ears.feed = twoStretches().blocks(1600)
        var opened: String? = null
        // The callback receives the saved idea's id, which is looked up later with pad.find.
        setContent { NotesScreen(notes, pad) { opened = it } }
        // This mode makes the save attach audio, which is checked below.
        onNodeWithText("Notes + audio").performClick()
        onNodeWithText("The room").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("(speech)").fetchSemanticsNodes().size == 2 }
        // Ctrl+Enter on the running panel saves the notes.
        onNodeWithText("Listening · The room").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Enter) } }
        waitUntil(timeoutMillis = 10_000) { opened != null }
        val idea = runBlocking { pad.find(opened!!) }!!
        assertEquals(listOf(MediaKind.Audio), idea.attachments.map { it.kind })
        assertNull(notes.session.value)
        // After saving, the screen is back at the source choice.
        onNodeWithText("What are you listening to?").assertExists()
    }
}
