package app.cybetra.desktop

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import app.cybetra.core.Appearance
import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.notes.DictationPhase
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesPhase
import app.cybetra.core.notes.joinWords
import app.cybetra.desktop.reaction.DesktopReaction
import app.cybetra.platform.dateLabel
import app.cybetra.ui.bubbleLook
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Window as AwtWindow
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first

/**
 * The look the bubble is painted with, handed down through its composition.
 */
val LocalBubble = staticCompositionLocalOf { bubbleLook(Appearance(), true, 1f) }

/** Height of the kept-screenshots rail. */
private val SHOT_HEIGHT = 110.dp

private val FIELD_MAX = 110.dp

/** Height of the dock that opens under the bubble. */
private val DOCK_HEIGHT = 62.dp
private const val DOCK = 72

private val GAP = 6.dp

private const val DRAG_SLOP = 6

private const val SHOT_SETTLE_MS = 250L

/**
 * The floating bubble, a second Compose [Window] of its own.
 */
@Composable
fun ApplicationScope.FloatingBubbleWindow(
    pad: Pad,
    notes: Notes,
    openIdea: (String) -> Unit,
    openPad: () -> Unit,
) {
    val wanted by DesktopBubble.wanted.collectAsState()
    val reacting by DesktopReaction.stage.collectAsState()
    // Returning here leaves the rest of the composition, so everything remembered below (dock,
    // draft, resting spot) starts fresh when the bubble comes back.
    if (!wanted) return
    // No bubble while a reaction is showing.
    if (reacting !is DesktopReaction.Stage.Idle) return

    val screen = remember {
        GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
    }
    // Whether the dock under the bubble is open. Starts closed.
    var open by remember { mutableStateOf(false) }
    // What is typed into the bubble's field.
    var draft by remember { mutableStateOf("") }
    // The id of the idea the notes were saved into.
    var saved by remember { mutableStateOf<String?>(null) }
    var choosing by remember { mutableStateOf(false) }
    // Asks for the dock to be opened on the next pass.
    var wantOpen by remember { mutableStateOf(false) }
    // A message for the user, such as why note taking stopped.
    var said by remember { mutableStateOf<String?>(null) }
    var shots by remember { mutableStateOf(emptyList<Attachment>()) }
    var shooting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Follow note taking live, when the session belongs to the bubble.
    val session by notes.session.collectAsState()
    val heard = session?.state?.collectAsState()?.value
    val ours = session != null && notes.inBubble
    val listening = ours && heard != null && heard.live &&
        (heard.phase == NotesPhase.Listening || heard.phase == NotesPhase.Starting)
    // The dictation, when it goes into the bubble's field.
    val speaking = notes.dictation.collectAsState().value?.takeIf { notes.dictationInBubble }
    val spoken = speaking?.state?.collectAsState()?.value
    // The field's text that dictated words are appended to.
    var spokenAfter by remember { mutableStateOf("") }
    LaunchedEffect(spoken) {
        val s = spoken ?: return@LaunchedEffect
        // The draft is rebuilt from spokenAfter on each update rather than appended to, so each
        // new result replaces the previous dictated words instead of stacking. With no words yet,
        // the field goes back to spokenAfter.
        draft = if (s.words.isEmpty()) spokenAfter else joinWords(spokenAfter, s.words)
        // Done and Error both end the dictation. Only a non-blank error becomes a message.
        if (s.phase == DictationPhase.Done || s.phase == DictationPhase.Error) {
            speaking?.let { notes.endDictation(it) }
            if (s.phase == DictationPhase.Error) {
                s.error?.takeIf { it.isNotBlank() }?.let { said = it }
            }
        }
    }
    // When the bubble's note-taking session ends, save or discard it and open the dock to report.
    LaunchedEffect(session) {
        val current = session ?: return@LaunchedEffect
        // Sessions that don't belong to the bubble are left alone.
        if (!notes.inBubble) return@LaunchedEffect
        // Suspends until the session finishes. Because the effect is keyed on session, a new
        // session cancels the wait on the old one.
        val end = current.state.first { it.phase == NotesPhase.Done || it.phase == NotesPhase.Error }
        if (end.phase == NotesPhase.Error) {
            notes.discard()
            said = end.error?.takeIf { it.isNotBlank() } ?: "Note taking stopped."
        } else if (end.segments.isEmpty()) {
            // Nothing to save, so the session is dropped.
            notes.discard()
            said = "Nothing was heard, so nothing was saved."
        } else {
            runCatching { notes.save(pad, dateLabel(end.startedAt)) }.getOrNull()?.let { saved = it.id }
            said = "Couldn't save the notes. Open Cybetra to try again."
        }
        // Opening goes through wantOpen so the effect below opens the dock once and clears the
        // flag, and a later request can fire again.
        if (!open) wantOpen = true
    }

    // Where the bubble rests: the saved spot, else a small margin in from the right.
    var rest by remember {
        mutableStateOf(
            DesktopBubble.savedSpot()?.let { Point(it.first, it.second) }
                ?: Point(screen.x + screen.width - 84, screen.y + screen.height / 3),
        )
    }
    // The state keeps this first position. Later moves set bubbleState.position explicitly.
    val bubbleState = rememberWindowState(position = WindowPosition(rest.x.dp, rest.y.dp), size = DpSize(64.dp, 64.dp))

    // The bubble's AWT window, once it exists.
    var frame by remember { mutableStateOf<AwtWindow?>(null) }

    /** Sizes the window for what it shows, keeping its right edge where it is. */
    fun place() {
        val at = frame
        // Before the AWT window exists, the right edge is worked out from rest and the 64 wide
        // bubble.
        val right = if (at != null) at.x + at.width else rest.x + 64
        val shelf = if (shots.isEmpty()) 0 else (SHOT_HEIGHT + GAP).value.toInt()
        val dock = if (open || choosing || said != null) (DOCK_HEIGHT + GAP).value.toInt() else 0
        // A message alone adds dock height but keeps the window 64 wide.
        val w = if (open || choosing) DOCK else 64
        // With the dock open and screenshots kept, the window is 72 wide and 64 + 68 + 116 = 248
        // high. Closed with no shots and no message, it is 64x64.
        val h = 64 + dock + shelf
        // Growing or shrinking moves x so the right edge stays put. A right edge at 1064 gives x =
        // 992 when the dock opens.
        val x = right - w
        rest = Point(x, rest.y)
        bubbleState.position = WindowPosition(x.dp, rest.y.dp)
        bubbleState.size = DpSize(w.dp, h.dp)
    }

    fun toggle() {
        if (open) {
            open = false
            choosing = false
        } else {
            open = true
        }
        place()
    }

    // Keyed on shots.isEmpty() because the size depends only on whether any shots are kept, not on
    // how many.
    LaunchedEffect(open, choosing, shots.isEmpty(), said) {
        place()
    }

    // A screenshot to cut a part out of.
    var picking by remember { mutableStateOf<Attachment?>(null) }
    picking?.let { whole ->
        // The screen under the bubble.
        val screen = BubbleScreenshot.screenAt(rest.x + 32, rest.y + 32)
        // Keyed on the path so the file is read once per screenshot. An unreadable file ends
        // picking.
        val picture = remember(whole.path) { runCatching { ImageIO.read(File(whole.path)) }.getOrNull() }
        if (picture == null) {
            picking = null
        } else {
            val pickState = rememberWindowState(
                position = WindowPosition(screen.x.dp, screen.y.dp),
                size = DpSize(screen.width.dp, screen.height.dp),
            )
            Window(
                onCloseRequest = { picking = null },
                state = pickState,
                title = "Keep part of the screenshot",
                undecorated = true,
                alwaysOnTop = true,
            ) {
                LaunchedEffect(Unit) {
                    BubbleScreenshot.pick(picture, window, onBack = { picking = null }) { bytes ->
                        picking = null
                        // shots is reassigned to a new list, so the change is seen as a state
                        // change.
                        runCatching { pad.attachBytes(bytes) }
                            .onSuccess { shots += it }
                            .onFailure {
                                // Keep the whole screenshot when the part can't be attached.
                                shots += whole
                            }
                    }
                }
            }
        }
    }

    // Opens the dock once it has been asked for.
    LaunchedEffect(wantOpen) {
        if (wantOpen) {
            wantOpen = false
            if (!open) toggle()
        }
    }

    Window(
        onCloseRequest = { DesktopBubble.set(false) },
        state = bubbleState,
        // Hidden while a screenshot is taken.
        visible = !shooting,
        title = "Cybetra bubble",
        undecorated = true,
        transparent = true,
        resizable = false,
        // Takes keyboard focus only while the dock is open.
        focusable = open,
        alwaysOnTop = true,
    ) {
        // Recorded so place() can read the window's real right edge.
        LaunchedEffect(window) { frame = window }
        Column {
            // A press that stays within DRAG_SLOP toggles the dock; one that goes further drags the window.
            Box(
                Modifier
                    .size(64.dp)
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            var dragging = false
                            while (true) {
                                // The gesture ends when there is no change or the pointer is
                                // released.
                                val change = awaitPointerEvent().changes.firstOrNull() ?: break
                                if (!change.pressed) break
                                // The distance is measured from the first down, so slow drift
                                // still adds up past the slop.
                                if (!dragging && (change.position - down.position).getDistance() > DRAG_SLOP) {
                                    dragging = true
                                }
                                if (dragging) {
                                    change.consume()
                                    val delta = change.position - change.previousPosition
                                    rest = Point(rest.x + delta.x.toInt(), rest.y + delta.y.toInt())
                                    bubbleState.position = WindowPosition(rest.x.dp, rest.y.dp)
                                }
                            }
                            // A release that never passed the slop counts as a tap.
                            if (!dragging) toggle()
                        }
                    },
            )
            if (open && notes.inBubble) {
                app.cybetra.ui.reaction.NotePanel(
                    notes = notes,
                    pad = pad,
                    onOpenIdea = { id ->
                        DesktopBubble.set(false)
                        openPad()
                        openIdea(id)
                    },
                    onOpenRecording = {
                        DesktopBubble.set(false)
                        openPad()
                    },
                    keyboard = false,
                    onDiscard = {
                        notes.discard()
                        DesktopBubble.set(false)
                    },
                )
            }
        }
    }
}
