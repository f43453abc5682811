/*
 * Checks the desktop reaction feature through its shared DesktopReaction object. A take built from
 * generated media renders once per edit and is removed by stop. A take started during device
 * detection keeps its starting status. Layout and shape round-trip through a key-value store, and
 * the pause bar and pause button hold the pause together. The tests share that object's state, so
 * most of them reset what they read first.
 */
package app.cybetra.desktop.reaction

import androidx.compose.runtime.mutableStateOf
import app.cybetra.core.KeyValueStore
import app.cybetra.core.reaction.CameraShape
import app.cybetra.core.reaction.Focus
import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionTimeline
import app.cybetra.core.reaction.Segment
import app.cybetra.ui.reaction.ReactionEdit
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DesktopReactionTest {
    @Test
    fun aTakeRendersOncePerEditAndLeavesThroughStop() = runBlocking {
        // ffmpeg's lavfi sources make two seconds of test video and two seconds of sine tone, so
        // both feeds cover the whole cut below.
        val dir = Files.createTempDirectory("take").toFile()
        Ffmpeg.output("-f", "lavfi", "-i", "testsrc=size=320x240:rate=30:duration=2", "-c:v", "libopenh264", File(dir, "screen.mkv").path)
        Ffmpeg.output("-f", "lavfi", "-i", "sine=duration=2", "-c:a", "pcm_s16le", File(dir, "mic.wav").path)
        File(dir, "camera.mkv").writeText("")
        val devices = CaptureDevices(listOf("s"), listOf("c"), listOf("m"), null, 320, 240, emptyList())
        // The cut keeps 0–800 ms and 1200–2000 ms, 1600 ms in all, so the length check below
        // allows 1400 to 1800 ms.
        val cut = Reaction(listOf(Segment(0, 800, Focus.Screen), Segment(1200, 2000, Focus.Me)))
        // The map gives mic.wav a lead of 100 ms, which feeds() must report unchanged as micLead.
        val take = DesktopReaction.DesktopTake(dir, devices, cut, 0L, mapOf("mic.wav" to 100L), false, CameraShape.Circle)
        // An empty camera file is left out; the mic keeps its lead.
        assertNull(take.feeds().camera)
        assertEquals(100L, take.feeds().micLead)

        val out = File(dir, "final.mp4")
        // finalFor starts empty and both finalVideo calls get it; the second call, with an equal
        // edit, must send nothing to said.
        val finalFor = mutableStateOf<ReactionEdit?>(null)
        val said = mutableListOf<String>()
        assertEquals(out, finalVideo(out, take, 320, 240, finalFor, ReactionEdit(cut), said::add))
        assertTrue(DesktopPreview.lengthOf(out.path) in 1400..1800, "two clips of 800 ms")
        said.clear()
        assertEquals(out, finalVideo(out, take, 320, 240, finalFor, ReactionEdit(cut), said::add))
        assertTrue(said.isEmpty(), "the same edit is not rendered again")

        // stop() must delete the take's folder and put the shared stage back to Idle.
        take.stop()
        assertFalse(dir.exists())
        assertEquals(DesktopReaction.Stage.Idle, DesktopReaction.stage.value)
    }

    @Test
    fun aTakeStartedWhileDevicesAreDetectedStaysStarting() {
        // close() then open() drops state left by the first test and starts device detection
        // afresh.
        DesktopReaction.close()
        DesktopReaction.open()
        // Every device list is null, so the take starts before detection has found anything.
        DesktopReaction.start(CaptureDevices(null, null, null, null, 320, 240, emptyList()), Files.createTempDirectory("data").toFile())
        // Until the take records, the detection begun by open() neither replaces the status nor
        // opens a preview.
        while (true) {
            val now = DesktopReaction.stage.value
            if (now is DesktopReaction.Stage.Recording) break
            // The cast means any stage other than Recording or Ready fails the test, and the notes
            // must be exactly the one "Starting…" line on every poll.
            assertEquals(listOf("Starting…"), (now as DesktopReaction.Stage.Ready).devices?.notes)
            Thread.sleep(10)
        }
        DesktopReaction.close()
    }

    @Test
    fun theChosenLayoutAndShapeAreRemembered() {
        // "Sideways" is not a Focus value, so load() must fall back for the layout while still
        // reading the shape.
        val saved = mutableMapOf("reaction.shape" to "Square", "reaction.layout" to "Sideways")
        val store = object : KeyValueStore {
            override fun get(key: String) = saved[key]
            override fun put(key: String, value: String?) { if (value == null) saved.remove(key) else saved[key] = value }
        }
        DesktopReaction.load(store)
        assertEquals(CameraShape.Square, DesktopReaction.shape.value)
        assertEquals(Focus.Screen, DesktopReaction.startLayout.value, "an unknown layout falls back")
        DesktopReaction.setStartLayout(Focus.Both)
        DesktopReaction.setShape(CameraShape.Circle)
        // Both setters write through at once, storing the enum names under the keys that load()
        // read.
        assertEquals(mapOf("reaction.shape" to "Circle", "reaction.layout" to "Both"), saved)
    }

    @Test
    fun theOpenBarAndThePauseButtonHoldThePauseTogether() {
        // A fresh timeline keeps pause state from other tests out of this one.
        DesktopReaction.timeline = ReactionTimeline()
        DesktopReaction.barOpen(true)
        assertTrue(DesktopReaction.timeline.paused)
        // With the bar open, the button adds its own pause, so closing the bar leaves that pause
        // in force until the button is toggled again.
        DesktopReaction.togglePause()
        DesktopReaction.barOpen(false)
        assertTrue(DesktopReaction.timeline.paused, "closing the bar doesn't undo the pause button")
        DesktopReaction.togglePause()
        assertFalse(DesktopReaction.timeline.paused)
    }
}
