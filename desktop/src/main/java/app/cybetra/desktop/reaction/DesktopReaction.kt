package app.cybetra.desktop.reaction

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import app.cybetra.core.KeyValueStore
import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import app.cybetra.core.reaction.CameraShape
import app.cybetra.core.reaction.FfmpegCut
import app.cybetra.core.reaction.Focus
import app.cybetra.core.reaction.Reaction
import app.cybetra.core.reaction.ReactionTimeline
import app.cybetra.core.reaction.Segment
import app.cybetra.platform.dateLabel
import app.cybetra.ui.reaction.EditorFeeds
import app.cybetra.ui.reaction.EditorState
import app.cybetra.ui.reaction.ExportTarget
import app.cybetra.ui.reaction.ReactionEdit
import app.cybetra.ui.reaction.ReactionEditor
import app.cybetra.ui.reaction.rememberEditorState
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
            cameraLead = leads["camera.mkv"] ?: 0L,
            micLead = leads["mic.wav"] ?: 0L,
            soundLead = leads["sound.wav"] ?: 0L,
            screenLead = leads["screen.mkv"] ?: 0L,
        )

        /** Drops the take and goes back to idle. */
        fun stop() {
            // Also removes edit.json and final.mp4, which live in this directory.
            dir.deleteRecursively()
            stage.value = Stage.Idle
        }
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
            screen = listOf("test"),
            camera = listOf("test").takeIf { has("camera.mkv") },
            mic = listOf("test").takeIf { has("mic.wav") },
            sound = listOf("test").takeIf { has("sound.wav") },
            width = width,
            height = height,
            notes = emptyList(),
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
        val id = synchronized(DesktopReaction) { ++detection }
        // Tear down the old preview before re-detecting the new camera.
        preview?.stop(); preview = null; CameraFrames.frame.value = null
        Thread {
            // If detection fails, the previous device list is kept, which may still be null.
            val picked = runCatching { CaptureDevices.detect(store?.get(CAMERA_KEY), store?.get(MIC_KEY)) }.getOrNull() ?: current.devices
            // The stage may have moved on while detecting, or a newer detection or a start begun.
            // Starting a preview then would hold the camera during recording or after close.
            synchronized(DesktopReaction) {
                if (stage.value is Stage.Ready && id == detection) {
                    // Start the new preview before publishing the device list.
                    picked?.camera?.let { CameraPreview(it).also { p -> p.start(); preview = p } }
                    stage.value = Stage.Ready(picked)
                }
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
        CameraFrames.frame.value = null
        stage.value = Stage.Ready(null)
        val id = synchronized(DesktopReaction) { ++detection }
        Thread {
            // A failed detection publishes Ready(null).
            val picked = runCatching { CaptureDevices.detect(store?.get(CAMERA_KEY), store?.get(MIC_KEY)) }.getOrNull()
            synchronized(DesktopReaction) {
                if (stage.value is Stage.Ready && id == detection) {
                    // Start the preview before publishing devices, see choose() above.
                    picked?.camera?.let { CameraPreview(it).also { p -> p.start(); preview = p } }
                    stage.value = Stage.Ready(picked)
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Counts detections and starts; only the newest detection may publish its devices. */
    private var detection = 0

    /** Time since the capture started, in milliseconds. */
    private var startedAt = 0L
    private var started = 0L
    internal fun now(): Long = System.currentTimeMillis() - started

    internal fun start(devices: CaptureDevices, dataDir: File) {
        // Only works from Ready. The status update keeps the stage Ready until the recorder is
        // running.
        if (stage.value !is Stage.Ready) return
        // A detection still running no longer publishes, so it can't take the camera or the status.
        synchronized(DesktopReaction) { detection++; stage.value = Stage.Ready(devices.copy(notes = listOf("Starting…"), problem = null)) }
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
        val recording = stage.value as? Stage.Recording ?: return
        // The timeline is finished on the caller's thread, so the recorder's slower stop is not
        // counted in the cut.
        val cut = timeline.finish(now())
        Thread {
            val kept = recording.recorder.stop()
            // A recording that was not kept, or an empty cut, returns to Idle with no take.
            stage.value = if (kept && !cut.isEmpty()) {
                val leads = recording.recorder.leads(started)
                val camInScreen = !cameraExcluded.value
                Stage.Editing(DesktopTake(recording.recorder.dir, recording.devices, cut, startedAt, leads, camInScreen, shape.value))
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

private val INK = Color(0xFF1F2430)
private val RED = Color(0xFFE5484D)
private val BLUE = Color(0xFF2F6FED)

// Shows the floating camera and the window that fits the current reaction stage.
@Composable
fun ApplicationScope.ReactionWindows(pad: Pad, notes: Notes, dataDir: File, openIdea: (String) -> Unit) {
    val stage by DesktopReaction.stage.collectAsState()
    // Composed outside the stage switch, so it is present in every stage, Idle included.
    FloatingCameraWindow()
    when (val s = stage) {
        DesktopReaction.Stage.Idle -> {}
        is DesktopReaction.Stage.Ready -> StartWindow(s.devices, dataDir)
        is DesktopReaction.Stage.Recording -> RecordingPill()
        is DesktopReaction.Stage.Editing -> EditorWindow(s.take, pad, notes, openIdea)
    }
}

@Composable
private fun StartWindow(devices: CaptureDevices?, dataDir: File) {
    val state = rememberWindowState(position = WindowPosition.Aligned(Alignment.Center), size = DpSize(520.dp, 430.dp))
    // Work launched here is cancelled once the stage leaves Ready and this window leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Hiding through visible keeps the window and this scope in composition, so StartWindowContent
    // can hide itself while its work continues.
    val visible = remember { mutableStateOf(true) }
    // Closing calls DesktopReaction.close() instead of clearing visible.
    Window(
        onCloseRequest = { DesktopReaction.close() },
        state = state,
        visible = startWindowVisible(visible),
        title = "Record a reaction",
        resizable = false,
        alwaysOnTop = true,
    ) {
        StartWindowContent(devices = devices, scope = scope, dataDir = dataDir, visible = visible)
    }
}

// Pill-shaped row with one option per camera shape; the selected one is highlighted
// and clicking an option makes it the current shape.
@Composable
private fun ShapeChoice() {
    // The highlight follows this collected state, not the click itself, so a selection shows only
    // after setShape updates DesktopReaction.shape.
    val active by DesktopReaction.shape.collectAsState()
    Row(
        Modifier.clip(CircleShape).background(Color.White.copy(alpha = 0.12f)).padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One option per enum entry, in declaration order.
        CameraShape.entries.forEach { shape ->
            val sel = shape == active
            // Every entry other than Circle is labelled "Square".
            val label = if (shape == CameraShape.Circle) "Circle" else "Square"
            // The click handler is remembered per shape, so recomposition keeps the same lambda
            // instance.
            Text(
                label,
                Modifier.clip(CircleShape)
                    .background(if (sel) Color.White else Color.Transparent)
                    .clickable(
                        onClick = remember(shape) { { DesktopReaction.setShape(shape) } },
                    )
                    .padding(horizontal = 16.dp, vertical = 7.dp),
                color = if (sel) Color(0xFF111318) else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

// Pill-shaped picker that shows the current choice and opens a dropdown of the options.
// Nothing is shown when there is only one option or none.
@Composable
private fun Picker(title: String, options: List<Device>, chosen: String?, onChoose: (String) -> Unit) {
    if (options.size < 2) return
    var open by remember { mutableStateOf(false) }
    // An unknown chosen id falls back to the first option so the pill always has a label, and
    // first() cannot throw here because the list holds at least two.
    val current = options.firstOrNull { it.id == chosen } ?: options.first()
    Box {
        // Only the pill cuts the label to 22 characters; the menu items show it in full.
        Text(
            text = "$title · ${current.label.take(22)} ▾",
            color = Color.White,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.12f))
                .clickable { open = true }
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
        // Dismissing only closes the menu and never calls onChoose.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking the already chosen device still calls onChoose.
            options.forEach { device ->
                DropdownMenuItem(
                    text = { Text(device.label) },
                    onClick = {
                        open = false
                        onChoose(device.id)
                    },
                )
            }
        }
    }
}

/** Always-on-top, undecorated pill window centered at the top of the default screen while
 *  recording. Closing it stops the recording. */
@Composable
private fun RecordingPill() {
    // Read once per composition, so later screen changes do not move the pill.
    val screenBounds = remember { GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds }
    // 260 is half the 520 dp width, so the pill is centered horizontally: a 1920-wide screen at x
    // 0 gives x 700.
    val windowState = rememberWindowState(
        position = WindowPosition(
            (screenBounds.x + screenBounds.width / 2 - 260).dp,
            (screenBounds.y + 12).dp,
        ),
        size = DpSize(520.dp, 48.dp),
    )
    // Incremented every 250 ms while the pill is shown.
    val tick = remember { mutableIntStateOf(0) }
    // The bar retracts once 6 seconds have passed since it was last touched.
    val open = remember { mutableStateOf(true) }
    // Whether the picker is showing; reset when the bar retracts.
    val choosing = remember { mutableStateOf(false) }
    val layout = DesktopReaction.layout.collectAsState()
    // Time of the last touch, checked by the retraction loop below.
    val touchedAt = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        // Reports the bar as open at start, matching the initial value of open.
        DesktopReaction.barOpen(true)
        while (true) {
            delay(250)
            tick.intValue += 1
            // Checked only every 250 ms, so retraction lands between 6 and 6.25 seconds after the
            // last touch.
            if (open.value && System.currentTimeMillis() - touchedAt.value > 6_000) {
                open.value = false
                choosing.value = false
                DesktopReaction.barOpen(false)
            }
        }
    }
    val timeline = DesktopReaction.timeline
    val recording = DesktopReaction.stage.value as? DesktopReaction.Stage.Recording
    // False both when the stage is not Recording and when no camera is among its devices.
    val hasCamera = recording?.devices?.camera != null
    // Remembered so onCloseRequest gets the same lambda instance on every recomposition.
    val stopIt = remember { { DesktopReaction.stop() } }
    Window(
        onCloseRequest = stopIt,
        state = windowState,
        title = "Cybetra · recording",
        undecorated = true,
        transparent = true,
        resizable = false,
        // Never take keyboard focus away from what is being recorded.
        focusable = false,
        alwaysOnTop = true,
    ) {
        RecordingPillContent(
            open = open,
            touchedAt = touchedAt,
            timeline = timeline,
            hasCamera = hasCamera,
            tick = tick,
            choosing = choosing,
            layout = layout,
        )
    }
}

/** Clickable text button, dimmed and lighter when not chosen. */
@Composable
private fun PillButton(
    label: String,
    chosen: Boolean = true,
    onClick: () -> Unit,
) {
    Text(
        label,
        Modifier.clickable(onClick = onClick),
        color = Color.White.copy(if (chosen) 1f else 0.6f),
        fontSize = 14.sp,
        fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Medium,
    )
}

/**
 * The editing window for a take: its files, feeds and preview, the editor itself and
 * the two ways to save the finished video.
 */
@Composable
private fun EditorWindow(
    take: DesktopReaction.DesktopTake,
    pad: Pad,
    notes: Notes,
    openIdea: (String) -> Unit,
) {
    val state = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(1100.dp, 900.dp),
    )
    val output = remember { File(take.dir, "final.mp4") }
    // Where your edits are kept between visits, beside the take they edit.
    val saved = remember { File(take.dir, "edit.json") }
    // The feeds are resolved once and reused for the preview and the editor.
    val sources = remember { take.feeds() }

    // Where you left off is where you arrive; otherwise a fresh edit of the take's cut.
    val initial = remember {
        // If edit.json is missing, can't be read or doesn't decode, you get a fresh edit instead
        // of an error.
        runCatching { ReactionEdit.decode(saved.readText()) }.getOrNull()
            ?: ReactionEdit(cut = take.cut)
    }

    // The picture for the monitor, released when the window goes.
    val preview = remember { DesktopPreview(sources) }
    // Runs once, when the window leaves composition.
    DisposableEffect(Unit) { onDispose { preview.release() } }

    // The video size: the longer side at most 1920, both sides even.
    val (w, h) = remember {
        val sw = take.devices.width
        val sh = take.devices.height
        // A 2560×1440 screen scales by 0.75 to 1920×1080, and a smaller screen keeps its size. The
        // `and -2` clears the lowest bit, so an odd 1081 becomes 1080.
        val scale = minOf(1.0, 1920.0 / max(sw, sh))
        ((sw * scale).toInt() and -2) to ((sh * scale).toInt() and -2)
    }

    val feeds = remember {
        EditorFeeds(
            aspect = w.toFloat() / h,
            hasCamera = sources.camera != null,
            hasMic = sources.mic != null,
            hasSound = sources.sound != null,
            cameraInScreen = take.cameraInScreen,
            shape = take.shape,
            screenLead = sources.screenLead, cameraLead = sources.cameraLead,
            micLead = sources.micLead, soundLead = sources.soundLead,
            gestures = "Drag or scroll to move · Ctrl + scroll to zoom · click a clip to select it · Space plays · S splits · Ctrl+Z undoes",
        )
    }

    // The real work runs off the main thread.
    LaunchedEffect(Unit) {
        // The reads go through the clip files, so they stay off the main thread.
        withContext(Dispatchers.IO) {
            feeds.length = DesktopPreview.lengthOf(sources.screen)
            loadEditorSources(sources, feeds)
        }
    }

    val editor = rememberEditorState()

    // The edit that [output] was last rendered for.
    val finalFor = remember { mutableStateOf<ReactionEdit?>(null) }
    // Where the finished video can go.
    val exports = remember {
        listOf(
            ExportTarget(
                "Save to Cybetra",
                "As an idea, with what you said written out",
                primary = true,
            ) { edit, busy ->
                ExportReactionLambda(take, pad, openIdea, output, w, h, finalFor, notes)(edit, busy)
            },
            ExportTarget("Save to this computer", "Into Videos › Cybetra", false) { edit, busy ->
                val video = finalVideo(output, take, w, h, finalFor, edit, busy)
                    ?: return@ExportTarget "Couldn't make the video. Try again."
                val videos = File(System.getProperty("user.home"), "Videos")
                    .takeIf { it.isDirectory } ?: File(System.getProperty("user.home"))
                val folder = File(videos, "Cybetra").apply { mkdirs() }
                // Backslashes, slashes, colons and the other characters Windows forbids in names
                // become dashes, so the date label stays one file name.
                val named = "Cybetra reaction ${dateLabel(take.startedAt).replace(Regex("[\\\\/:*?\"<>|]"), "-")}.mp4"
                val out = File(folder, named)
                // Saving a take with the same date label again replaces the earlier file. A copy
                // that comes out empty counts as a failure.
                val ok = withContext(Dispatchers.IO) { video.copyTo(out, overwrite = true).length() > 0L }
                if (ok) {
                    // If the folder can't be shown, the save still counts as done.
                    runCatching { Desktop.getDesktop().open(out.parentFile) }
                    "Saved to your computer ✓  ${out.parentFile.path}"
                } else "Couldn't save it to your computer."
            },
        )
    }

    Window(
        onCloseRequest = { editor.back() },
        state = state,
        title = "Edit reaction",
    ) {
        EditorWindowContent(initial, saved, preview, feeds, sources, exports, take, editor)
    }
}

private fun reactionWindowsStage(stage: State<DesktopReaction.Stage>): DesktopReaction.Stage = stage.value

private fun startWindowStart(start: State<Focus>): Focus = start.value

private fun startWindowVisible(visible: MutableState<Boolean>): Boolean = visible.value

private fun setStartWindowVisible(visible: MutableState<Boolean>, value: Boolean) { visible.value = value }

private fun onStartLayoutPicked(value: String) {
    // valueOf throws on a name that matches no Focus constant.
    DesktopReaction.setStartLayout(Focus.valueOf(value))
}

private fun onChooseFirst(name: String) { DesktopReaction.choose(name) }

private fun onChooseSecond(name: String) { DesktopReaction.choose(camera = name) }

private fun onDevicesReady(devices: CaptureDevices?, scope: CoroutineScope, visible: MutableState<Boolean>, dataDir: File) {
    if (devices == null) return
    setStartWindowVisible(visible, false)
    scope.launch { StartDelayLambda(devices, dataDir)() }
}

@Composable
private fun Frame(frame: ImageBitmap?, modifier: Modifier) = Box(modifier.background(Color.Black), Alignment.TopStart) {
    frame?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}

// Renders the edited cut with ffmpeg into `out`, reporting progress from ffmpeg's stdout.
private suspend fun render(take: DesktopReaction.DesktopTake, edit: ReactionEdit, w: Int, h: Int, out: File, progress: (Float) -> Unit): Boolean =
    withContext(Dispatchers.IO) {
        // A stale file from an earlier run could otherwise pass the length check.
        out.delete()
        val cmd = listOf(Ffmpeg.path) + FfmpegCut.args(take.feeds(), edit.cut, w, h, out.absolutePath,
            edit.mix, take.cameraInScreen, take.shape, inset = edit.inset)
        // Stderr goes to a log file so its pipe never fills and stalls ffmpeg. A failed start
        // returns false.
        val p = runCatching { ProcessBuilder(cmd).redirectError(File(take.dir, "render.log")).start() }.getOrNull()
            ?: return@withContext false
        coroutineContext[Job]?.invokeOnCompletion { if (p.isAlive) p.destroyForcibly() }          // cancel kills ffmpeg
        // Cut length is read as milliseconds, so total is in microseconds like out_time_us.
        // Coercing to 1 avoids dividing by zero. A 60000 ms cut gives 6e7, so out_time_us=30000000
        // reports 0.5.
        val total = edit.cut.length.coerceAtLeast(1) * 1000.0
        // Read errors, such as after a forced kill, are swallowed; the exit checks decide the
        // result.
        runCatching {
            p.inputStream.bufferedReader().forEachLine { line -> // progress lines: `out_time_us=<µs>`
                if (line.startsWith("out_time_us=")) line.substringAfter('=').toLongOrNull()
                    ?.let { progress((it / total).toFloat().coerceIn(0f, 1f)) }
            }
        }
        // The isActive check comes first so a cancelled render fails without waiting. exitValue is
        // read only after waitFor succeeds. An empty output file counts as failure.
        isActive && p.waitFor(30, TimeUnit.MINUTES) && p.exitValue() == 0 && out.length() > 0
    }

/** The start window: what gets recorded, the device pickers, and the start button. */
@Composable
private fun FrameWindowScope.StartWindowContent(
    devices: CaptureDevices?,
    scope: CoroutineScope,
    dataDir: File,
    visible: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF111318)).padding(24.dp)
    ) {
        Text("Record a reaction", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "You, your screen and what's playing, recorded together. You float on top — drag yourself anywhere, click to resize. After Start, go to what you're reacting to; the controls hide and are never in the video: click the top of the screen to bring them back.",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Order matters: null means the search is still running, and a problem replaces the notes
        // rather than joining them.
        when {
            devices == null -> Text(
                "Looking for your camera and microphone…",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            devices.problem != null -> Text(
                devices.problem,
                color = Color(0xFFFFB4A9),
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            else -> devices.notes.forEach {
                Text("· $it", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        // Pickers stay hidden until the device search has finished.
        if (devices != null) {
            Spacer(Modifier.height(14.dp))
            // The layout only matters when there is a camera to place.
            if (devices.camera != null) {
                val start by DesktopReaction.startLayout.collectAsState()
                // Each option's id is the enum name, so Focus.valueOf maps the pick straight back;
                // an id that is not a Focus name would throw IllegalArgumentException.
                Picker("Layout", Focus.entries.map { Device(it.name, it.label) }, start.name) {
                    DesktopReaction.setStartLayout(Focus.valueOf(it))
                }
                Spacer(Modifier.height(10.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shape choice, like the layout, only appears when there is a camera.
                if (devices.camera != null) ShapeChoice()
                Picker("Camera", devices.cameras, devices.cameraId) { DesktopReaction.choose(camera = it) }
                Picker("Microphone", devices.mics, devices.micId) { DesktopReaction.choose(mic = it) }
            }
        }
        // Takes up the spare height so the Cancel and Start row sits at the bottom.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { DesktopReaction.close() }) {
                Text("Cancel")
            }
            Spacer(Modifier.weight(1f))
            // This window is hidden before recording starts, in line with the promise above that
            // the controls are never in the video. Start stays disabled until devices are found,
            // report no problem, and include a screen.
            Button(
                onClick = {
                    visible.value = false
                    onDevicesReady(devices, scope, visible, dataDir)
                },
                modifier = Modifier.size(140.dp, 48.dp),
                enabled = devices != null && devices.problem == null && devices.screen != null,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = RED),
            ) {
                Text("Start")
            }
        }
    }
}

// The recording pill's content: a collapsed hit area, or the expanded controls row.
@Composable
private fun RecordingPillContent(
    open: MutableState<Boolean>,
    touchedAt: MutableState<Long>,
    timeline: ReactionTimeline,
    hasCamera: Boolean,
    tick: MutableIntState,
    choosing: MutableState<Boolean>,
    layout: State<Focus>,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The collapsed state draws nothing. It is a 200×40 dp hit area at the top centre, and
        // clicking it calls touch.
        if (!open.value) {
            Box(
                modifier = Modifier
                    .size(200.dp, 40.dp)
                    .clickable { touch(open, touchedAt) }
                    .semantics { pillSemantics() },
            )
        } else {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(INK)
                    .clickable { touch(open, touchedAt) }
                    .semantics { rowSemantics() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The dot is grey while the user has paused and red otherwise.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (DesktopReaction.userPaused) Color.Gray else RED),
                )
                // Read the tick so the clock below recomposes as it advances.
                tick.intValue
                if (choosing.value) {
                    Focus.entries.forEach { preset ->
                        PillButton(preset.label, chosen = preset == layout.value) {
                            DesktopReaction.setLayout(preset)
                            // Clearing choosing returns the pill to the clock and controls row
                            // once a preset is picked.
                            choosing.value = false
                            touch(open, touchedAt)
                        }
                    }
                } else {
                    // The clock samples now() only when this recomposes, so between tick changes
                    // it shows the last value.
                    Text(DesktopReaction.clock(timeline.recorded(DesktopReaction.now())), color = Color.White, fontSize = 14.sp)
                    PillButton(if (DesktopReaction.userPaused) "Resume" else "Pause") {
                        DesktopReaction.togglePause()
                        touch(open, touchedAt)
                    }
                    // The Layout button appears only with a camera, so the presets row can only be
                    // opened when hasCamera is true.
                    if (hasCamera) {
                        PillButton("Layout") {
                            choosing.value = true
                            touch(open, touchedAt)
                        }
                    }
                    // An empty stop key shows a bare "Stop" label. A non-empty key is appended
                    // after two spaces. Stop is the only control that does not call touch.
                    val key = DesktopReaction.stopKey()
                    PillButton(if (key.isEmpty()) "Stop" else "Stop  $key") { DesktopReaction.stop() }
                }
            }
        }
    }
}

// Opens the bar and restarts its idle timer.
private fun touch(open: MutableState<Boolean>, touchedAt: MutableState<Long>) {
    open.value = true
    touchedAt.value = System.currentTimeMillis()
    DesktopReaction.barOpen(true)
}

// What a screen reader hears for the retracted pill and for the controls row.
private fun SemanticsPropertyReceiver.pillSemantics() { contentDescription = "Recording. Click to show the controls." }
private fun SemanticsPropertyReceiver.rowSemantics() { contentDescription = "Recording controls" }

// Renders the edit unless the file on disk already matches it; null when rendering fails.
internal suspend fun finalVideo(
    output: File, take: DesktopReaction.DesktopTake, w: Int, h: Int,
    finalFor: MutableState<ReactionEdit?>, edit: ReactionEdit, busy: (String) -> Unit,
): File? {
    // Reuse the file only when it was rendered from an equal edit and is non-empty; any change to
    // the edit forces a new render.
    if (finalFor.value == edit && output.length() > 0L) return output
    busy("Making your video\u2026 0%")
    // Progress 0.425 shows as 42%.
    val ok = render(take, edit, w, h, output) { busy("Making your video\u2026 ${(it * 100).toInt()}%") }
    // Only a successful render is remembered, so a failed one is retried on the next export.
    if (ok) finalFor.value = edit
    return output.takeIf { ok }
}

// The editor's lambdas: each edit is saved as it changes; the preview's frames fill the slots.
private fun saveEdit(window: FrameWindowScope, saved: File, edit: ReactionEdit) { runCatching { saved.writeText(edit.encode()) } }

@Composable
private fun previewContent(preview: DesktopPreview, m: Modifier) = Frame(preview.screenFrame, m)

@Composable
private fun cameraPreview(preview: DesktopPreview, m: Modifier) = Frame(preview.cameraFrame, m)

/**
 * The content of the reaction editor window: wires the remembered save callback, the preview
 * slots and the take's stop action into the editor. The camera slot exists only when the take
 * has a camera feed.
 */
@Composable
private fun FrameWindowScope.EditorWindowContent(
    initial: ReactionEdit,
    saved: File,
    preview: DesktopPreview,
    feeds: EditorFeeds,
    sources: FfmpegCut.Feeds,
    exports: List<ExportTarget>,
    take: DesktopReaction.DesktopTake,
    editor: EditorState,
) {
    // The save callback is remembered per window scope and saved file, and the stop reference per
    // take, so recompositions pass the same lambda instances to the editor. A different saved file
    // or take creates a fresh callback.
    ReactionEditor(
        initial,
        remember(this, saved) { { edit: ReactionEdit -> saveEdit(this, saved, edit) } },
        preview,
        feeds,
        { m: Modifier -> previewContent(preview, m) },
        sources.camera?.let { @Composable { m: Modifier -> cameraPreview(preview, m) } },
        exports,
        remember(take) { take::stop },
        editor,
    )
}
