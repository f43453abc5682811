/*
 * Checks the reaction model and its ffmpeg rendering. ReactionTimeline turns focus changes and
 * pauses into recorded segments, Reaction lays segments back to back as clips, ReactionEdit
 * survives JSON, and FfmpegCut builds argument lists and camera placements. The last test renders
 * a real cut with the bundled ffmpeg from inputs made by the system ffmpeg, then measures the
 * output with ffprobe.
 */
package app.cybetra.core.reaction

import app.cybetra.ui.reaction.ReactionEdit
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReactionTest {
    @Test
    fun timelineStampsLayoutsAndLeavesPausesOut() {
        val t = ReactionTimeline(Focus.Screen)
        t.setFocus(Focus.Screen, 500) // no change, no cut
        t.setFocus(Focus.Me, 1000)
        t.pause(2000)
        t.setFocus(Focus.Both, 2500) // taken up on resume
        // Recorded time stops at the pause: 2000 ms, even at 3000.
        assertEquals(2000, t.recorded(3000))
        t.resume(4000)
        // The pause from 2000 to 4000 is left out: 5000 − 2000 = 3000.
        assertEquals(3000, t.recorded(5000))
        t.pause(6000); t.resume(6000) // a pause of no length cuts nothing
        // The pending Both focus starts a segment at the resume time, 4000, which runs to 7000.
        val cut = t.finish(7000)
        assertEquals(
            listOf(Segment(0, 1000, Focus.Screen), Segment(1000, 2000, Focus.Me), Segment(4000, 7000, Focus.Both)),
            cut.segments,
        )
        // Finish leaves the timeline paused.
        assertTrue(t.paused)
        // A timeline finished at its start has no segments.
        assertTrue(ReactionTimeline().finish(0).isEmpty())
    }

    @Test
    fun cutRunsItsClipsBackToBack() {
        val cut = Reaction(listOf(Segment(0, 1000, Focus.Screen), Segment(4000, 7000, Focus.Both)))
        // The second segment's 3000 ms follows the first's 1000 ms, running from 1000 to 4000 on
        // the joined timeline.
        assertEquals(listOf(Clip(0, 0, 1000), Clip(1, 1000, 4000)), cut.clips)
        assertEquals(4000, cut.length)
        // 2500 on the joined timeline is 1500 ms into the second segment, which is source time
        // 4000 + 1500 = 5500.
        assertEquals(cut.segments[1] to 5500L, cut.at(2500))
        assertEquals(cut.segments[0] to 0L, cut.at(0))
        // The end of the cut and negative times fall outside it.
        assertNull(cut.at(4000))
        assertNull(cut.at(-1))
    }

    @Test
    fun editRoundTripsThroughJson() {
        val edit = ReactionEdit(Reaction(listOf(Segment(0, 1000, Focus.Picture))), ReactionMix(0.5f, 1.5f), inset = false)
        assertEquals(edit, ReactionEdit.decode(edit.encode()))
        // An edit saved before the mix and inset existed still opens.
        assertEquals(ReactionEdit(edit.cut), ReactionEdit.decode("""{"cut":{"segments":[{"start":0,"end":1000,"focus":"Picture"}]}}"""))
    }

    @Test
    fun argsReadEachStretchWithItsLeadAndLayOutTheCamera() {
        val feeds = FfmpegCut.Feeds("s.mkv", "c.mkv", "m.wav", "p.wav", screenLead = 100, cameraLead = 200, micLead = 300, soundLead = 400)
        val cut = Reaction(listOf(Segment(1000, 2000, Focus.Screen), Segment(5000, 5500, Focus.Me)))
        val args = FfmpegCut.args(feeds, cut, 1280, 720, "out.mp4", ReactionMix(0.5f, 2f), cameraInScreen = false, shape = CameraShape.Square)
        // Each input file is paired with the value three places before its -i. Here that is the
        // segment start plus that feed's lead: 1000 ms plus a 100 ms lead reads as 1.100.
        val reads = args.indices.filter { args[it] == "-i" }.map { args[it - 3] + "@" + args[it + 1] }
        // The Me segment at 5000 reads no screen, only camera, mic and sound.
        assertEquals(listOf("1.100@s.mkv", "1.200@c.mkv", "1.300@m.wav", "1.400@p.wav", "5.200@c.mkv", "5.300@m.wav", "5.400@p.wav"), reads)
        val graph = args[args.indexOf("-filter_complex") + 1]
        // The mic and sound volumes come from the mix and are mixed without normalisation.
        assertTrue("volume=0.5" in graph && "volume=2.0" in graph && "amix=inputs=2:normalize=0" in graph, graph)
        // The graph must contain geq and end by joining the two stretches into [v] and [a].
        assertTrue("geq=" in graph && "concat=n=2:v=1:a=1[v][a]" in graph, graph)
        // Output is encoded with libopenh264, progress goes to stdout through pipe:1, and the
        // output path comes last.
        assertTrue(args.containsAll(listOf("libopenh264", "pipe:1")) && args.last() == "out.mp4")
        // Without a camera, or with it already in the screen, the screen stands alone.
        assertEquals(1, FfmpegCut.places(Focus.Both, 1280, 720, hasCamera = false, cameraInScreen = false, inset = true).size)
        assertEquals(1, FfmpegCut.places(Focus.Screen, 1280, 720, hasCamera = true, cameraInScreen = true, inset = true).size)
        // The corner camera must be shaped and fit inside the frame.
        val corner = FfmpegCut.places(Focus.Screen, 1280, 720, hasCamera = true, cameraInScreen = false, inset = true).last()
        assertTrue(corner.camera && corner.shaped && corner.x + corner.w < 1280 && corner.y + corner.h < 720)
    }

    @Test
    fun rendersTheCutThroughTheBundledFfmpeg() {
        val dir = Files.createTempDirectory("reaction").toFile()
        // Runs the system ffmpeg quietly, overwriting, and requires exit code 0.
        fun make(vararg a: String) = assertEquals(0, run(listOf("/usr/bin/ffmpeg", "-loglevel", "error", "-y") + a.toList(), dir).first)
        make("-f", "lavfi", "-i", "testsrc=s=320x240:r=30:d=3", "-c:v", "libx264", "-g", "30", "screen.mkv")
        make("-f", "lavfi", "-i", "testsrc2=s=160x120:r=30:d=3", "-c:v", "libx264", "-g", "30", "camera.mkv")
        make("-f", "lavfi", "-i", "sine=f=440:d=3", "-c:a", "pcm_s16le", "mic.wav")
        // Only screen, camera and mic are given, with a 100 ms mic lead.
        val feeds = FfmpegCut.Feeds("$dir/screen.mkv", "$dir/camera.mkv", "$dir/mic.wav", micLead = 100)
        // The 500, 300 and 200 ms segments add up to 1.0 s, the length the output must have.
        val cut = Reaction(listOf(Segment(200, 700, Focus.Screen), Segment(1000, 1300, Focus.Me), Segment(2500, 2700, Focus.Picture)))
        val out = File(dir, "final.mp4")
        // The bundled ffmpeg is found relative to the working directory.
        val bundled = File("../stubs/ffmpeg-bundle/ffmpeg/ffmpeg").absolutePath
        val (code, stdout) = run(listOf(bundled) + FfmpegCut.args(feeds, cut, 320, 240, out.path, cameraInScreen = false), dir)
        assertEquals(0, code, stdout)
        assertTrue("out_time_us=" in stdout)
        // ffprobe prints only the duration, in seconds.
        val length = run(listOf("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out.path), dir).second.trim().toDouble()
        assertEquals(1.0, length, 0.1)
        dir.deleteRecursively()
    }

    private fun run(cmd: List<String>, dir: File): Pair<Int, String> {
        val p = ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start()
        // Reading all output before waiting keeps a full pipe from blocking the process. Stderr is
        // merged in.
        val text = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return p.exitValue() to text
    }
}
