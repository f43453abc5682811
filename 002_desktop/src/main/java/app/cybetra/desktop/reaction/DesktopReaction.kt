package app.cybetra.desktop.reaction

import app.cybetra.core.KeyValueStore
import app.cybetra.core.reaction.CameraShape
import app.cybetra.core.reaction.FfmpegCut
import app.cybetra.core.reaction.Focus
import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionTimeline
import app.cybetra.core.reaction.Segment
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

/**
 * Desktop reaction capture: device detection and camera preview, recording,
 * the layout timeline and the finished take handed to the editor.
 */
object DesktopReaction {
    /** Lifecycle states of a reaction. */
    sealed interface Stage {
        data object Idle : Stage
        /** [devices] is null while detection is still running. */
        data class Ready(val devices: CaptureDevices?) : Stage
        data class Recording(val recorder: DesktopRecorder, val devices: CaptureDevices) : Stage
        data class Editing(val take: DesktopTake) : Stage
    }

    /**
     * A finished take on disk: the working directory, the devices used, the
     * reaction cut the layout timeline produced, the leads measured for each
     * file, whether the camera shows in the screen, and the camera shape.
     */
    data class DesktopTake(
        val dir: File,
        val devices: CaptureDevices,
        val cut: Reaction,
        val startedAt: Long,
        val leads: Map<String, Long>,
        val cameraInScreen: Boolean,
        val shape: CameraShape,
    ) {
        /** The input files and their leads for [FfmpegCut]; empty camera or audio files are left out. */
        fun feeds() = FfmpegCut.Feeds(
            screen = File(dir, "screen.mkv").absolutePath,
            camera = File(dir, "camera.mkv").takeIf { devices.camera != null && it.length() > 0 }?.absolutePath,
            mic = File(dir, "mic.wav").takeIf { devices.mic != null && it.length() > 44 }?.absolutePath,
            sound = File(dir, "sound.wav").takeIf { devices.sound != null && it.length() > 44 }?.absolutePath,
            cameraLeadMs = leads["camera.mkv"] ?: 0L,
            micLeadMs = leads["mic.wav"] ?: 0L,
            soundLeadMs = leads["sound.wav"] ?: 0L,
            screenLeadMs = leads["screen.mkv"] ?: 0L,
        )
    }

    val stage = MutableStateFlow<Stage>(Stage.Idle)
    var stopKey: () -> String = { "" }
    val shape = MutableStateFlow(CameraShape.Circle)

    private var store: KeyValueStore? = null

    fun load(store: KeyValueStore) {
        this.store = store
        
        // A missing key makes `!!` throw, and an unknown name makes valueOf throw. Both fall back
        // to Circle instead of failing the load.
        shape.value = runCatching { CameraShape.valueOf(store.get(SHAPE_KEY)!!) }
            .getOrDefault(CameraShape.Circle)

        // A missing or unrecognised stored layout falls back to Screen in the same way.
        startLayout.value = runCatching { Focus.valueOf(store.get(LAYOUT_KEY)!!) }
            .getOrDefault(Focus.Screen)

        // This runs after the shape is restored, so a test take opens with the persisted shape.
        testTake()
    }

    // Opens a recorded take straight into the editor when CYBETRA_TEST_REACTION points at one.
    private fun testTake() {
        // Returns quietly when the variable is unset or the directory has no screen.mkv.
        val dir = System.getenv("CYBETRA_TEST_REACTION")?.let(::File)?.takeIf { File(it, "screen.mkv").isFile } ?: return
        fun has(name: String) = File(dir, name).length() > 0
        val len = DesktopPreview.lengthOf(File(dir, "screen.mkv").absolutePath)
        val (width, height) = DesktopPreview.sizeOf(File(dir, "screen.mkv").absolutePath, 1920)
        // For a length of 90000, third is 30000. Screen covers 0–30000 and Me covers 30000–90000.
        val third = len / 3
        val cut = Reaction(
            listOf(
                Segment(0L, third, Focus.Screen),
                Segment(third, len, Focus.Me),
            ),
        )
        val devices = CaptureDevices(
            screens = listOf("test"),
            camera = listOf("test").takeIf { has("camera.mkv") },
            mic = listOf("test").takeIf { has("mic.wav") },
            sound = listOf("test").takeIf { has("sound.wav") },
            width = width,
            height = height,
            status = emptyList(),
        )
        // Empty leads make every lead in feeds() default to 0.
        stage.value = Stage.Editing(DesktopTake(dir, devices, cut, System.currentTimeMillis(), emptyMap(), false, shape.value))
    }

    fun setShape(next: CameraShape) {
        shape.value = next
        // Before load() there is no store, so the shape changes only for this session.
        store?.put(SHAPE_KEY, next.name)
    }

    /** Set the layout a take opens on and persist it. */
    fun setStartLayout(next: Focus) {
        startLayout.value = next
        store?.put(LAYOUT_KEY, next.name)
    }

    /** Choose which camera and mic feed the reaction. Restarts detection. */
    fun choose(camera: String? = null, mic: String? = null) {
        // A null argument leaves that stored choice unchanged. Choices are saved even when
        // detection is not restarted.
        camera?.let { store?.put(CAMERA_KEY, it) }
        mic?.let { store?.put(MIC_KEY, it) }
        val current = stage.value as? Stage.Ready ?: return
        // Tear down the old preview before re-detecting the new camera.
        preview?.stop(); preview = null; app.cybetra.desktop.reaction.CameraFrames.frame.value = null
        Thread {
            // If detection fails, the previous device list is kept, which may still be null.
            val picked = runCatching { CaptureDevices.detect(store?.get(CAMERA_KEY), store?.get(MIC_KEY)) }.getOrNull() ?: current.devices
            // The stage may have moved on while detecting. Starting a preview then would hold the
            // camera during recording or after close.
            if (stage.value is Stage.Ready) {
                // Start the new preview before publishing the device list.
                picked?.camera?.let { CameraPreview(it).also { p -> p.start(); preview = p } }
                stage.value = Stage.Ready(picked)
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * The layout timeline, measured in milliseconds from capture start; it is
     * finished into the cut on stop.
     */
    internal var timeline = ReactionTimeline()

    /**
     * Pause state, kept two ways: [userPaused] is the explicit toggle, [barOpen]
     * is the bar being open. The timeline is paused while either is set.
     */
    internal var userPaused = false
        private set
    private var barOpen = false

    /** Show the start screen and detect the capture devices. */
    fun open() {
        // Only works from Idle, so repeated calls do not start a second detection.
        if (stage.value != Stage.Idle) return
        app.cybetra.desktop.reaction.CameraFrames.frame.value = null
        stage.value = Stage.Ready(null)
        Thread {
            // A failed detection publishes Ready(null).
            val picked = runCatching { CaptureDevices.detect(store?.get(CAMERA_KEY), store?.get(MIC_KEY)) }.getOrNull()
            if (stage.value is Stage.Ready) {
                // Start the preview before publishing devices, see choose() above.
                picked?.camera?.let { CameraPreview(it).also { p -> p.start(); preview = p } }
                stage.value = Stage.Ready(picked)
            }
        }.apply { isDaemon = true }.start()
    }

    /** Time since the capture started, in milliseconds. */
    private var startedAt = 0L
    private var started = 0L
    internal fun now(): Long = System.currentTimeMillis() - started

    internal fun start(devices: CaptureDevices, dataDir: File) {
        // Only works from Ready. The status update keeps the stage Ready until the recorder is
        // running.
        if (stage.value !is Stage.Ready) return
        stage.value = Stage.Ready(devices.copy(status = listOf("Starting…"), error = null))
        Thread {
            // Release the device held by the live preview before the recorder opens it.
            preview?.stop()
            preview = null
            Thread.sleep(400) // Let the camera driver fully release.
            val recorder = DesktopRecorder(devices, File(dataDir, "reactions/reaction-${System.currentTimeMillis()}"))
            recorder.start()
            // Without a camera the take opens on ScreenOnly.
            val opener = if (devices.camera != null) startLayout.value else Focus.ScreenOnly
            // The timeline, pause flags and layout are reset before Recording is published, so
            // observers never see state from the previous take.
            timeline = ReactionTimeline(opener)
            userPaused = false
            barOpen = false
            layout.value = opener
            startedAt = System.currentTimeMillis()
            // Timeline time 0, the take's startedAt and the leads base are all the same instant.
            started = startedAt
            stage.value = Stage.Recording(recorder, devices)
        }.apply { isDaemon = true }.start()
    }

    /**
     * Pause is barOpen OR userPaused; the timeline pauses or resumes only when
     * that changes.
     */
    internal fun togglePause() { userPaused = !userPaused; applyPause() }
    /**
     * Pausing is triggered by either flag. Closing the bar does not resume while the user toggle
     * is still set.
     */
    internal fun barOpen(open: Boolean) { barOpen = open; applyPause() }
    private fun applyPause() {
        val shouldPause = userPaused || barOpen
        // Each call fires only on a change, so the timeline never gets a double pause or resume.
        if (shouldPause && !timeline.paused) timeline.pause(now())
        if (!shouldPause && timeline.paused) timeline.resume(now())
    }

    /**
     * Switch the layout at the current capture time. The timeline is updated
     * before [layout] is published.
     */
    fun setLayout(next: Focus) { timeline.setFocus(next, now()); layout.value = next }

    internal fun stop() {
        val record = stage.value as? Stage.Recording ?: return
        // The timeline is finished on the caller's thread, so the recorder's slower stop is not
        // counted in the cut.
        val stamps = timeline.finish(now())
        Thread {
            val kept = record.recorder.stop()
            // A recording that was not kept, or an empty cut, returns to Idle with no take.
            stage.value = if (kept && !stamps.isEmpty()) {
                val leads = record.recorder.leads(started)
                val camInScreen = !cameraExcluded.value
                Stage.Editing(DesktopTake(record.recorder.dir, record.devices, stamps, startedAt, leads, camInScreen, shape.value))
            } else {
                Stage.Idle
            }
        }.apply { isDaemon = true }.start()
    }

    internal fun close() {
        // Closing cancels a running recording rather than stopping it, so no take is produced.
        preview?.stop(); preview = null
        (stage.value as? Stage.Recording)?.recorder?.cancel()
        stage.value = Stage.Idle
    }

    /** m:ss clock. */
    fun clock(ms: Long): String {
        // For example, 125000 ms gives "2:05". Minutes do not roll into hours, so 3600000 ms gives
        // "60:00".
        val total = ms / 1000
        return "%d:%02d".format(total / 60, total % 60)
    }

    val layout = MutableStateFlow(Focus.Screen)
    val startLayout = MutableStateFlow(Focus.Screen)
    private var preview: CameraPreview? = null

    /** When true the camera is left out of the screen in the finished take. */
    val cameraExcluded = MutableStateFlow(false)

    private const val SHAPE_KEY = "reaction.shape"
    private const val CAMERA_KEY = "reaction.camera"
    private const val MIC_KEY = "reaction.mic"
    /** Persist the user's chosen opener layout across restarts. */
    private const val LAYOUT_KEY = "reaction.layout"
}
