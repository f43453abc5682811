package app.cybetra.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import app.cybetra.core.Appearance
import app.cybetra.core.Area
import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.Pictures
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationPhase
import app.cybetra.core.notes.DictationState
import app.cybetra.core.notes.NoteSession
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesChoices
import app.cybetra.core.notes.NotesKeep
import app.cybetra.core.notes.NotesPhase
import app.cybetra.core.notes.NotesState
import app.cybetra.core.notes.joinWords
import app.cybetra.desktop.reaction.DesktopReaction
import app.cybetra.platform.dateLabel
import app.cybetra.ui.AreaPicker
import app.cybetra.ui.CybetraTheme
import app.cybetra.ui.bubbleLook
import app.cybetra.ui.reaction.NotePanel
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The look the bubble is painted with, handed down through its composition.
 * Used when no look is provided above; being static, providing a new value recomposes everything
 * below it, not just the readers.
 */
val LocalBubble = staticCompositionLocalOf { bubbleLook(Appearance(), true, 1f) }

/** Height of the kept-screenshots rail. */
private val SHOT_HEIGHT = 110.dp

private val FIELD_MAX = 110.dp

/**
 * The height of the row of actions.
 */
private val DOCK_HEIGHT = 62.dp

private val GAP = 6.dp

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
    // Each state is kept as a MutableState (xState) for the parts drawn and run below, and read
    // and written here through its delegate (x).
    // Whether the dock under the bubble is open. Starts closed.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    // What is typed into the bubble's field.
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    // The id of the idea the notes (or the capture) were saved into.
    val savedState = remember { mutableStateOf<String?>(null) }
    var saved by savedState
    val choosingState = remember { mutableStateOf(false) }
    val choosing by choosingState
    // Asks for the dock to be opened on the next pass.
    var wantOpen by remember { mutableStateOf(false) }
    // A message for the user, such as why note taking stopped.
    val saidState = remember { mutableStateOf<String?>(null) }
    var said by saidState
    val shotsState = remember { mutableStateOf(emptyList<Attachment>()) }
    val shots by shotsState
    val shootingState = remember { mutableStateOf(false) }
    val shooting by shootingState
    val scope = rememberCoroutineScope()

    // Follow note taking live, when the session belongs to the bubble.
    val sessionState = notes.session.collectAsState()
    val session by sessionState
    val heard = session?.state?.collectAsState()?.value
    val ours = session != null && notes.inBubble
    val listening = ours && heard != null && heard.live &&
        (heard.phase == NotesPhase.Listening || heard.phase == NotesPhase.Starting)
    // The dictation, when it goes into the bubble's field.
    val speaking = notes.dictation.collectAsState().value?.takeIf { notes.dictationInBubble }
    val spoken = speaking?.state?.collectAsState()?.value
    // The field's text that dictated words are appended to.
    val spokenAfterState = remember { mutableStateOf("") }
    val spokenAfter by spokenAfterState
    LaunchedEffect(spoken) {
        val s = spoken ?: return@LaunchedEffect
        // The draft is rebuilt from spokenAfter on each update rather than appended to, so each
        // new result replaces the previous dictated words instead of stacking. With no words yet,
        // the field goes back to spokenAfter.
        draft = if (s.words.isEmpty()) spokenAfter else joinWords(spokenAfter, s.words)
        // Done and Error both end the dictation. Only a non-blank error becomes a message.
        if (s.phase == DictationPhase.Done || s.phase == DictationPhase.Error) {
            notes.endDictation(speaking)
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
            // The saved idea is offered to open; the message only when nothing was saved.
            runCatching { notes.save(pad, dateLabel(end.startedAt)) }.getOrNull()?.let { saved = it.id }
                ?: run { said = "Couldn't save the notes. Open Cybetra to try again." }
        }
        // Opening goes through wantOpen so the effect below opens the dock once and clears the
        // flag, and a later request can fire again.
        if (!open) wantOpen = true
    }

    // Where the bubble rests: the saved spot, else a small margin in from the right.
    val restState = remember {
        mutableStateOf(
            DesktopBubble.savedSpot()?.let { Point(it.first, it.second) }
                ?: Point(screen.x + screen.width - 84, screen.y + screen.height / 3),
        )
    }
    val rest by restState
    // The state keeps this first position. Later moves set bubbleState.position explicitly.
    val bubbleState = rememberWindowState(position = WindowPosition(rest.x.dp, rest.y.dp), size = DpSize(SIZE.dp, SIZE.dp))

    // The bubble's AWT window, once it exists.
    val frame = remember { mutableStateOf<Window?>(null) }

    // Keyed on shots.isEmpty() because the size depends only on whether any shots are kept, not on
    // how many.
    LaunchedEffect(open, choosing, shots.isEmpty(), said) {
        place(openState, restState, bubbleState, frame, choosingState, saidState, shotsState)
    }

    // A screenshot to cut a part out of.
    val pickingState = remember { mutableStateOf<Attachment?>(null) }
    var picking by pickingState
    picking?.let { whole ->
        // The screen under the bubble.
        val screen = BubbleScreenshot.screenAt(rest.x + SIZE / 2, rest.y + SIZE / 2)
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
                PickerWindowContent(pad, picture, whole, pickingState, shotsState)
            }
        }
    }

    // Opens the dock once it has been asked for.
    LaunchedEffect(wantOpen) {
        if (wantOpen) {
            wantOpen = false
            if (!open) toggle(openState, choosingState, saidState, restState, bubbleState, frame, shotsState)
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
        FloatingBubbleWindowContent(
            pad, frame, listening, bubbleState, sessionState, notes, openIdea, openState, choosingState, saidState,
            restState, shotsState, heard, savedState, scope, openPad, shootingState, this@FloatingBubbleWindow,
            speaking, pickingState, draftState, spoken, spokenAfterState,
        )
    }
}

/**
 * The notes options panel. Two halves:
 *
 *  - **Source**: lists the offered sources; tapping one starts notes with it.
 *  - **Session default**: a picker over [NotesKeep] entries that sets the notes' keep mode,
 *    followed by the hint of the current one.
 */
@Composable
private fun NotesChoicesPanel(
    notes: Notes,
    onStart: (NoteSource) -> Unit,
) {
    val c = LocalBubble.current
    val offered = notes.offered
    // The one to mark as the likely pick (last used, else the bubble default) - just a hint; nothing starts until tap.
    val preselected = remember {
        // Computed once: remember has no keys, so if offered or lastSource changes while the panel
        // stays composed, the marker does not move.
        NotesChoices.preselected(offered, notes.lastSource, NotesChoices.BUBBLE_DEFAULT)
    }
    // Selection follows this flow, so a tapped segment highlights only after setKeep makes keep
    // emit the new mode.
    val keep by notes.keep.collectAsState()

    // The padding before clip and background is an outer margin; the padding after them is inner
    // spacing on the box.
    Column(
        modifier = Modifier
            .padding(end = 4.dp)
            .width(300.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(c.box)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "What are you listening to?",
            color = c.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        )
        // With nothing offered, only the title and the keep picker show.
        offered.forEach { source ->
            val chosen = source == preselected
            // clickable sits after clip so the ripple keeps the rounded shape, and before padding
            // so the padded area is tappable too.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (chosen) c.raised else Color.Transparent)
                    .then(
                        if (chosen) Modifier.border(1.dp, c.ink.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                        else Modifier,
                    )
                    .clickable { onStart(source) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) {
                Text(source.label, color = c.ink, fontSize = 14.sp)
                Text(source.hint, color = c.muted, fontSize = 12.sp)
            }
        }

        // Session default: one segment per keep mode.
        Row(
            modifier = Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(c.raised)
                .padding(3.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Segments follow the enum's declared order, and weight(1f) gives each an equal width.
            NotesKeep.entries.forEach { k ->
                val selected = k == keep
                Text(
                    k.label,
                    color = if (selected) c.onAccent else c.ink,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) c.accent else Color.Transparent)
                        .clickable { notes.setKeep(k) }
                        .padding(vertical = 6.dp),
                )
            }
        }
        Text(
            keep.hint,
            color = c.muted,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 6.dp, top = 2.dp),
        )
    }
}

@Composable
private fun ShotStrip(
    shots: List<Attachment>,
    onPickArea: (Attachment) -> Unit,
    onRemove: (Attachment) -> Unit,
) {
    // Kept across recompositions. The effect below is keyed on the count, so removing a shot also
    // restarts it and scrolls to the end.
    val scroll = rememberScrollState()
    // A freshly-captured shot joins at the END of the strip — bring it into view rather
    // than leaving it off-screen to the right.
    LaunchedEffect(shots.size) { scroll.animateScrollTo(scroll.maxValue) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        shots.forEachIndexed { i, shot ->
            // Cached per path, so the thumbnail isn't decoded again on every recomposition.
            val image = remember(shot.path) { BubbleScreenshot.thumbnail(shot.path)?.toComposeImageBitmap() }
            // Labels are 1-based: three shots give "Screenshot 2 of 3", a single shot gives "Your
            // screenshot".
            val label = if (shots.size == 1) "Your screenshot" else "Screenshot ${i + 1} of ${shots.size}"
            Box(
                Modifier.height(SHOT_HEIGHT),
                contentAlignment = Alignment.TopStart,
            ) {
                // thumbnail may yield null. The remove control is still drawn then, so an
                // unreadable shot can still be dropped.
                if (image != null) {
                    // coerceAtLeast(1) keeps a zero-height bitmap from dividing by zero. A
                    // 1600×900 thumbnail gives a ratio of about 1.78.
                    Image(
                        image,
                        contentDescription = "$label. Click to keep only part of it",
                        // Width follows the image's aspect; the height is pinned to SHOT_HEIGHT.
                        modifier = Modifier
                            .height(SHOT_HEIGHT)
                            .aspectRatio(image.width.toFloat() / image.height.coerceAtLeast(1))
                            .clip(RoundedCornerShape(12.dp))
                            .background(LocalBubble.current.raised)
                            .clickable { onPickArea(shot) },
                        contentScale = ContentScale.Fit,
                    )
                }
                // Declared after the image so the Box draws it on top. clickable sits before the
                // inner top padding, so the whole 24dp disc takes the click.
                Text(
                    "\u2715",
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.7f))
                        .clickable { onRemove(shot) }
                        // A glyph near the disc's top reads high inside it — a fixed optical
                        // nudge, not a measurement of the drawn "✕".
                        .padding(top = 3.dp)
                        .semantics { contentDescription = "Remove $label" },
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// A press that moves more than 6 px drags the window; a press without that is a click. The
// pointer is followed in screen coordinates (dragOrClickGesture), since the window moves under it.
private fun Modifier.dragOrClick(window: Window, onDragStart: () -> Point, onDragEnd: (Int, Int) -> Unit, onClick: () -> Unit): Modifier =
    // Keyed on the callbacks too, so a click reaches the current one (stop while listening).
    pointerInput(window, onDragStart, onDragEnd, onClick) {
        awaitEachGesture { dragOrClickGesture(window, onDragStart, onDragEnd, onClick) }
    }

/** Formats seconds as minutes and seconds, e.g. "0:07". */
private fun clock(seconds: Double): String {
    // Fractions are dropped, so 67.9 seconds shows as "1:07".
    val total = seconds.toInt()
    return "%d:%02d".format(total / 60, total % 60)
}

@Composable
private fun RowScope.Choice(icon: String, caption: String, name: String, quiet: Boolean = false, onClick: () -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .alpha(if (quiet) 0.6f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = name },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No description of its own, because the column merges its children and names itself.
        Image(painterResource(icon), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(LocalBubble.current.ink))
        Text(caption, color = LocalBubble.current.ink.copy(alpha = 0.78f), fontSize = 10.sp, letterSpacing = (-0.1).sp, softWrap = false, maxLines = 1, modifier = Modifier.padding(top = 4.dp))
    }
}

// A rounded, clickable label on the bubble's box colour.
@Composable
private fun Pill(label: String, onClick: () -> Unit) {
    val bubble = LocalBubble.current
    Text(label, color = bubble.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier
        .padding(end = 4.dp)
        .clip(RoundedCornerShape(20.dp))
        .background(bubble.box)
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 9.dp))
}

private fun shotsOf(shots: List<Attachment>, whole: Attachment, area: Area, picture: BufferedImage): List<Attachment> {
    if (area.isWhole) return shots                                              // the whole picture stays as it is
    // The cropped copy is built first, so the uncropped file is deleted only once there is a
    // replacement.
    val built = BubbleScreenshot.keep(picture, area) ?: return shots           // no part was kept: the shots stay as they are
    // A failed delete is ignored, and the shots are still updated.
    runCatching { File(whole.path).delete() }                                   // the uncropped picture is no longer referenced
    return Pictures.replace(shots, whole, built)
}

/** Puts the part picked out of [whole] in its place in the strip and closes the picker. */
private fun onAreaPicked(picture: BufferedImage, picking: MutableState<Attachment?>, frameScope: FrameWindowScope, whole: Attachment, shots: MutableState<List<Attachment>>, area: Area) {
    // Hidden first, so the picker doesn't stay up while the part is written.
    frameScope.window.isVisible = false
    setShots(shots, shotsOf(shots(shots), whole, area, picture))
    setPicking(picking, null)
}

/** The picker window's content: the whole screenshot, on which an area gets picked. */
@Composable
private fun FrameWindowScope.PickerWindowContent(
    pad: Pad,
    picture: BufferedImage,
    whole: Attachment,
    picking: MutableState<Attachment?>,
    shots: MutableState<List<Attachment>>,
) {
    val padState by pad.state.collectAsState()
    CybetraTheme(padState.appearance) {
        // The image is converted once per picture, not on every recomposition.
        val bitmap = remember(picture) { picture.toComposeImageBitmap() }
        // The callbacks are remembered so AreaPicker gets the same lambdas; cancelling clears
        // picking.
        AreaPicker(
            bitmap,
            remember(picture, this@PickerWindowContent, whole) {
                { area: Area -> onAreaPicked(picture, picking, this@PickerWindowContent, whole, shots, area) }
            },
            remember { { setPicking(picking, null) } },
        )
    }
}

/** Keeps the bubble's new resting spot, for now and for the next start. */
private fun spotMoved(rest: MutableState<Point>, x: Int, y: Int) {
    // The spot is updated in state first, then saved for the next start.
    setRest(rest, Point(x, y))
    DesktopBubble.saveSpot(x, y)
}

private fun SemanticsPropertyReceiver.bubbleDescription(listening: Boolean, open: MutableState<Boolean>) {
    // Listening is checked before open, so while notes are being taken the bubble always offers to
    // stop.
    contentDescription = if (listening) "Taking notes. Click to stop."
    else if (isOpen(open)) "Close"
    else "Cybetra: capture an idea, take a screenshot, take notes or record a reaction"
}

/** Forgets the saved notice and, once the bubble is back, opens the idea it named. */
private fun openSaved(
    saved: MutableState<String?>,
    openIdea: (String) -> Unit,
    done: String,
    open: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    said: MutableState<String?>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Window?>,
    shots: MutableState<List<Attachment>>,
) {
    // The notice is cleared first; the idea opens only as the follow-up step that
    // choose runs.
    setSaved(saved, null)
    choose(open, choosing, said, rest, state, frame, shots) { openIdea(done) }
}

private fun choosePad(
    openPad: () -> Unit,
    open: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    said: MutableState<String?>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Window?>,
    shots: MutableState<List<Attachment>>,
) {
    choose(open, choosing, said, rest, state, frame, shots, openPad)
}

private fun startPicking(picking: MutableState<Attachment?>, it: Attachment) {
    setPicking(picking, it)
}

private fun changeDraft(draft: MutableState<String>, it: String) {
    setDraft(draft, it)
}

private fun SemanticsPropertyReceiver.speakDescription(live: Boolean) {
    contentDescription = if (live) "Done speaking" else "Speak instead of typing"
}

/** The draft field's decoration: a hint while the draft is empty, then the field itself. */
@Composable
private fun DraftDecoration(
    spoken: DictationState?,
    draft: MutableState<String>,
    shots: MutableState<List<Attachment>>,
    inner: @Composable () -> Unit,
) {
    val download = spoken?.download
    // The hint shows only while the draft is empty, and a download wins over listening, which wins
    // over the screenshot hint.
    if (draft(draft).isEmpty()) {
        // The percentage is first * 100 / second, for example 30 of 120 gives 25%; a total of zero
        // or less is raised to 1, so this never divides by zero.
        Text(
            if (download != null) "Getting speech ready, once \u00b7 ${download.first * 100 / download.second.coerceAtLeast(1L)}%"
            else if (spoken?.active == true) "Listening\u2026"
            else if (shots(shots).isNotEmpty()) "Add a few words (or just Capture)"
            else "What's the idea?",
            color = LocalBubble.current.muted,
            fontSize = 15.sp,
        )
    }
    // The field is always drawn after the hint, so it sits on top of it.
    inner()
}

/**
 * Ends any live dictation, then captures the draft and its screenshots as an idea.
 * Nothing happens when both are empty; the draft is only cleared once the capture succeeds.
 */
internal fun saveDraft(
    speaking: Dictation?,
    scope: CoroutineScope,
    notes: Notes,
    draft: MutableState<String>,
    shots: MutableState<List<Attachment>>,
    pad: Pad,
    saved: MutableState<String?>,
) {
    // Only dictation that is still active gets ended through notes and then cancelled; an idle one
    // is left alone.
    speaking?.takeIf { it.state.value.active }?.let {
        notes.endDictation(it)
        it.cancel()
    }
    // The draft is trimmed, so a draft of only spaces with no screenshots returns without starting
    // a capture.
    val text = draft(draft).trim()
    val attached = shots(shots)
    if (text.isEmpty() && attached.isEmpty()) return
    scope.launch {
        // A failed capture, or one that returns null, ends here and leaves the draft and
        // screenshots in place, so nothing typed is lost.
        val idea = runCatching { pad.capture(text, attached) }.getOrNull() ?: return@launch
        // The draft and screenshots are cleared only after a successful capture, and the new
        // idea's id becomes the saved notice that openSaved later opens.
        setDraft(draft, "")
        setShots(shots, emptyList())
        setSaved(saved, idea.id)
    }
}

@Composable
private fun FloatingBubbleContent(
  listening: Boolean,
  frameScope: FrameWindowScope,
  state: WindowState,
  session: State<NoteSession?>,
  notes: Notes,
  pad: Pad,
  openIdea: (String) -> Unit,
  open: MutableState<Boolean>,
  choosing: MutableState<Boolean>,
  said: MutableState<String?>,
  rest: MutableState<Point>,
  frame: MutableState<Window?>,
  shots: MutableState<List<Attachment>>,
  heard: NotesState?,
  saved: MutableState<String?>,
  scope: CoroutineScope,
  openPad: () -> Unit,
  shooting: MutableState<Boolean>,
  applicationScope: ApplicationScope,
  speaking: Dictation?,
  picking: MutableState<Attachment?>,
  draft: MutableState<String>,
  spoken: DictationState?,
  spokenAfter: MutableState<String>,
) {
  Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.spacedBy(GAP),
    horizontalAlignment = Alignment.End,
  ) {
    // The bubble: the live colour and a clock while listening, otherwise white.
    Box(
      Modifier.padding(4.dp)
        .size(56.dp)
        .clip(CircleShape)
        .background(if (listening) LocalBubble.current.live else Color.White)
        // A drag moves the bubble; a click without a drag stops listening or
        // toggles the box.
        .dragOrClick(
          frameScope.window,
          remember(state) {
            {
              // When the box is open, a drag first folds it back to the bubble, and only then is
              // the start point read from rest.
              if (open.value) toggle(open, choosing, said, rest, state, frame, shots)
              // The start point is a copy, so the drag callback can replace rest without changing
              // the point already handed out.
              Point(rest.value)
            }
          },
          remember { { x: Int, y: Int -> spotMoved(rest, x, y) } },
          remember(listening, session, state) {
            {
              // A click while listening only stops the session and never opens the box; with no
              // session it does nothing.
              if (listening) session.value?.stop()
              else toggle(open, choosing, said, rest, state, frame, shots)
            }
          },
        )
        .semantics {
          contentDescription = when {
            listening -> "Stop taking notes"
            open.value -> "Close"
            else -> "Open the bubble"
          }
        },
      contentAlignment = Alignment.Center,
    ) {
      // The clock while listening, the close mark when open, the logo otherwise.
      when {
        // While listening but before any notes state exists, the bubble shows the close mark or
        // the logo instead of a clock.
        listening && heard != null -> Text(
          clock(heard.position),
          color = Color.White,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
        )
        open.value -> Image(
          painter = painterResource("bubble-close.svg"),
          contentDescription = null,
          modifier = Modifier.size(26.dp),
        )
        else -> Image(
          painter = painterResource("cybetra-logo.svg"),
          contentDescription = null,
          modifier = Modifier.size(42.dp),
        )
      }
    }
    // The box opens below the bubble, aligned to its right edge.
    if (open.value) {
      // Focus the field when the box opens.
      val boxFocus = remember { FocusRequester() }
      // Keyed on Unit, this runs once each time the box enters composition, not on every
      // recomposition.
      LaunchedEffect(Unit) {
        // The window is focused before the field, so typed keys reach the field rather than
        // staying in another window.
        focusAfterDelay(frameScope, boxFocus)
      }
      // The branch order sets priority: a message beats the notes chooser, which beats the capture
      // confirmation, which beats the bubble's own notes, which beat the box.
      val savedId = saved.value
      val message = said.value
      when {
        // A message from the last action, until it is dismissed.
        message != null -> {
          // After a short beat, fold back to the bubble on its own.
          LaunchedEffect(message) {
            // Keyed on the message, a new message restarts the 3 second wait. Dismissing it
            // earlier removes this effect and cancels the pending fold.
            delay(3_000)
            toggle(open, choosing, said, rest, state, frame, shots)
          }
          Pill(message) {
            // The message is cleared before folding so that reopening shows the box, not the old
            // message.
            said.value = null
            toggle(open, choosing, said, rest, state, frame, shots)
          }
        }
        // Choosing which notes to take.
        choosing.value -> NotesChoicesPanel(notes) {
          // The chosen option arrives as it and is passed last.
          startNotes(pad, notes, choosing, open, said, rest, state, frame, shots, it)
        }
        savedId != null -> {
          // Confirm the capture briefly, then fold back.
          LaunchedEffect(savedId) {
            // The capture confirmation shows for 1.8 seconds, shorter than the 3 second message.
            delay(1_800)
            saved.value = null
            toggle(open, choosing, said, rest, state, frame, shots)
          }
          Pill("Captured ✓  Open") {
            // Uses the captured savedId, because openSaved clears saved first.
            openSaved(saved, openIdea, savedId, open, choosing, said, rest, state, frame, shots)
          }
        }
        // The bubble's own notes, while they are around: open their idea or recording, or drop them.
        session.value != null && notes.inBubble ->
          NotePanel(
            notes = notes,
            pad = pad,
            onOpenIdea = { id ->
              DesktopBubble.set(false)
              openPad()
              openIdea(id)
            },
            onOpenApp = {
              DesktopBubble.set(false)
              openPad()
            },
            keyboard = false,
            onDiscard = {
              notes.discard()
              DesktopBubble.set(false)
            },
          )
        else -> Column(
          Modifier.padding(end = 4.dp)
            .width(300.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(LocalBubble.current.box)
            .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 14.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.End,
        ) {
          // The menu of actions.
          Row(
            Modifier.fillMaxWidth().height(DOCK_HEIGHT),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
          ) {
            // Only switches to the chooser; the box stays open and the chooser replaces it by
            // branch priority.
            Choice("bubble-notes.svg", "Notes", "Take notes") { choosing.value = true }
            // Shots taken here wait in the strip below.
            Choice("bubble-screenshot.svg", "Screenshot", "Take a screenshot") { takeScreenshot(scope, shots, said, open, choosing, rest, state, frame, shooting) }
            Choice("bubble-reaction.svg", "Reaction", "Record a reaction") { choose(open, choosing, said, rest, state, frame, shots) { DesktopReaction.open() } }
            Choice("bubble-open.svg", "Open app", "Open Cybetra") { choose(open, choosing, said, rest, state, frame, shots) { openPad() } }
            Choice("bubble-off.svg", "Turn off", "Turn off the bubble", true) { choose(open, choosing, said, rest, state, frame, shots) { DesktopBubble.set(false) } }
          }
          Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).height(1.dp).background(LocalBubble.current.line))
          // The draft field, with any shots above it.
          Column(Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            if (shots.value.isNotEmpty()) {
              // A tap on a shot picks it; the trailing lambda removes it.
              ShotStrip(shots.value, { picking.value = it }) { applicationScope.remove(shots, it) }
            }
          BasicTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.fillMaxWidth()
              .heightIn(min = 52.dp, max = FIELD_MAX)
              .focusRequester(boxFocus)
              // Enter captures, Shift+Enter breaks the line, Escape folds the box.
              .onPreviewKeyEvent { event ->
                when {
                  // Only key-down is handled. The matching key-up then passes through, so one
                  // Enter press captures once.
                  event.type != KeyEventType.KeyDown -> false
                  // Shift+Enter falls through to false, so the field inserts the line break
                  // itself.
                  event.key == Key.Enter && !event.isShiftPressed -> {
                    saveDraft(speaking, scope, notes, draft, shots, pad, saved)
                    true
                  }
                  // Escape folds the box without saving; the draft and the shots are left as they
                  // are.
                  event.key == Key.Escape -> {
                    toggle(open, choosing, said, rest, state, frame, shots)
                    true
                  }
                  else -> false
                }
              },
            textStyle = TextStyle(color = LocalBubble.current.ink, fontSize = 15.sp),
            cursorBrush = SolidColor(LocalBubble.current.ink),
            decorationBox = { field ->
              Box {
                // The hint only shows over an empty draft; a model download shows its progress there.
                DraftDecoration(spoken, draft, shots, field)
              }
            },
          )
          // The mic on the left, Capture on the right.
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            val listeningLive = spoken?.active == true
            // With no dictation state, level is 0 and the mic stays at scale 1. At level 1 it
            // draws at 1.25×, so 34 dp looks like 42.5 dp without moving its neighbours.
            val level = spoken?.level ?: 0f
            Box(
              Modifier.size(34.dp)
                .scale(1f + level * 0.25f) // swells with the voice level
                .clip(CircleShape)
                .background(if (listeningLive) LocalBubble.current.live else LocalBubble.current.raised)
                .clickable { toggleSpeaking(speaking, notes, draft, spokenAfter) }
                .semantics { contentDescription = if (listeningLive) "Stop dictation" else "Dictate" },
              contentAlignment = Alignment.Center,
            ) {
              Image(
                painter = painterResource("bubble-mic.svg"),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(if (listeningLive) Color.White else LocalBubble.current.ink),
              )
            }
            // The weighted spacer takes the free width, pushing Capture to the right edge.
            Spacer(Modifier.weight(1f))
            // Capture files the draft and the shots as one note.
            Text(
              "Capture",
              Modifier.clip(shape = RoundedCornerShape(16.dp)).background(LocalBubble.current.accent).clickable { saveDraft(speaking, scope, notes, draft, shots, pad, saved) }.padding(horizontal = 16.dp, vertical = 7.dp),
              color = LocalBubble.current.onAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
          }
          }
        }
      }
    }
  }
}

private const val SIZE = 64
private const val PANEL_WIDTH = 320
private const val PANEL_HEIGHT = 262
private const val SAVED_PANEL_HEIGHT = 120

private fun wanted(state: State<Boolean>): Boolean = state.value

private fun reacting(state: State<DesktopReaction.Stage>): DesktopReaction.Stage = state.value

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSaid(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun draft(state: MutableState<String>): String = state.value

private fun setDraft(state: MutableState<String>, value: String) {
    state.value = value
}

private fun saved(state: MutableState<String?>): String? = state.value

private fun setSaved(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun choosing(state: MutableState<Boolean>): Boolean = state.value

private fun setChoosing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun wantOpen(state: MutableState<Boolean>): Boolean = state.value

private fun rest(state: MutableState<Point>): Point = state.value

private fun setRest(state: MutableState<Point>, value: Point) {
    state.value = value
}

private fun setWantOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun said(state: MutableState<String?>): String? = state.value

private fun session(state: State<NoteSession?>): NoteSession? = state.value

private fun spokenAfter(state: MutableState<String>): String = state.value

private fun setSpokenAfter(state: MutableState<String>, value: String) {
    state.value = value
}

/** Stops a running dictation, or starts a new one, remembering the draft it starts after. */
private fun toggleSpeaking(speaking: Dictation?, notes: Notes, draft: MutableState<String>, spokenAfter: MutableState<String>) {
    if (speaking != null && speaking.state.value.active) { speaking.stop(); return }
    setSpokenAfter(spokenAfter, draft(draft))
    notes.dictate(inBubble = true)
}

private fun shots(state: MutableState<List<Attachment>>): List<Attachment> = state.value
private fun setShots(state: MutableState<List<Attachment>>, value: List<Attachment>) {
    state.value = value
}

private fun shooting(state: MutableState<Boolean>): Boolean = state.value
private fun setShooting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun frame(state: MutableState<Window?>): Window? = state.value
private fun setFrame(state: MutableState<Window?>, value: Window?) {
    state.value = value
}

private fun picking(state: MutableState<Attachment?>): Attachment? = state.value
private fun setPicking(state: MutableState<Attachment?>, value: Attachment?) {
    state.value = value
}

private fun setBounds(state: WindowState, frame: MutableState<Window?>, x: Int, y: Int, width: Int, height: Int) {
    state.size = DpSize(width.dp, height.dp)
    state.position = WindowPosition(x.dp, y.dp)
    // The frame stays null until the window exists, and then only the Compose state moves.
    frame(frame)?.setBounds(x, y, width, height)    // also move the AWT window itself
}

/** Resting: bubble only. Open: one window exactly panel-sized. */
private fun place(
    open: MutableState<Boolean>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Window?>,
    choosing: MutableState<Boolean>,
    said: MutableState<String?>,
    shots: MutableState<List<Attachment>>,
) {
    if (!isOpen(open)) {
        setBounds(state, frame, rest(rest).x, rest(rest).y, SIZE, SIZE)
        return
    }
    // The order sets precedence: choosing beats a saved message, which beats attached shots.
    val contentH = when {
        choosing(choosing) -> 380
        said(said) != null -> SAVED_PANEL_HEIGHT
        shots(shots).isNotEmpty() -> 270 + SHOT_HEIGHT.value.toInt()
        else -> PANEL_HEIGHT
    }
    val h = SIZE + contentH
    // Clamp to the screen the bubble sits on — second monitors sit at any offset.
    val screen = BubbleScreenshot.screenAt(rest(rest).x + SIZE / 2, rest(rest).y + SIZE / 2)
    val y0 = rest(rest).y.coerceAtMost(screen.y + screen.height - h).coerceAtLeast(screen.y)
    // Keep the panel inside the bubble's screen. If h is taller than that screen, the later
    // coerceAtLeast wins and the panel's top sits at the screen's top. For example, with a screen
    // at y 0 and height 1080, h 326 and rest.y 900, y0 is 754.
    setBounds(state, frame, rest(rest).x - PANEL_WIDTH + SIZE, y0, PANEL_WIDTH, h)
}

internal fun toggle(
    open: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    said: MutableState<String?>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Window?>,
    shots: MutableState<List<Attachment>>,
) {
    setOpen(open, !isOpen(open))
    // Clear choosing and said before place() runs, so a closed bubble reopens at the plain panel
    // height.
    if (!isOpen(open)) {
        setChoosing(choosing, false)
        setSaid(said, null)
    }
    place(open, rest, state, frame, choosing, said, shots)
}

/** Deletes the shot's file, ignoring failures, and drops it from the list. */
internal fun ApplicationScope.remove(shots: MutableState<List<Attachment>>, gone: Attachment) {
    runCatching { File(gone.path).delete() }
    // List minus an element drops only its first equal entry. The entry is dropped even if
    // deleting the file failed.
    setShots(shots, shots(shots) - gone)
}

/**
 * Takes a screenshot of the screen the bubble rests on. The panel is closed first and the
 * capture waits a quarter of a second, so the screen beneath it has time to repaint.
 */
internal fun takeScreenshot(
    scope: CoroutineScope,
    shots: MutableState<List<Attachment>>,
    said: MutableState<String?>,
    open: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Window?>,
    shooting: MutableState<Boolean>,
) {
    // The check comes before the panel is touched, so a full list leaves the panel as it was and
    // only sets the message.
    if (Pictures.isFull(shots.value)) {
        said.value = "That's 15 pictures, the most one idea holds. Capture them first."
        return
    }

    val wasOpen = open.value
    // toggle flips the panel, so it is called only when the panel is open; otherwise it would open
    // the panel into the capture.
    if (wasOpen) toggle(open, choosing, said, rest, state, frame, shots)

    // The screen under the middle of the resting bubble.
    val home =
        BubbleScreenshot.screenAt(rest.value.x + SIZE / 2, rest.value.y + SIZE / 2)

    // Set before the delay and cleared as soon as the capture returns, whether or not it produced
    // a picture.
    shooting.value = true
    scope.launch {
        delay(SHOT_SETTLE_MS)
        // The capture runs on the IO dispatcher so the blocking grab does not hold up the UI
        // thread.
        val picture = withContext(Dispatchers.IO) { BubbleScreenshot.take(home) }
        shooting.value = false
        if (picture == null) {
            // Say what went wrong rather than failing in silence.
            said.value = BubbleScreenshot.problem
            // Reopen only when still closed, because calling toggle on an open panel would close
            // it again.
            if (!open.value) {
                toggle(open, choosing, said, rest, state, frame, shots)
            }
            return@launch
        }

        // A new list is assigned rather than changed in place, so the state notices the change.
        shots.value = Pictures.add(shots.value, picture)
        // Give the new thumbnail a moment before the panel opens again.
        delay(60)
        if (!open.value) toggle(open, choosing, said, rest, state, frame, shots)
    }
}

private fun choose(
    open: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    said: MutableState<String?>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Window?>,
    shots: MutableState<List<Attachment>>,
    action: () -> Unit,
) {
    // The panel is toggled before the action runs, so the action always sees the panel already
    // switched.
    toggle(open, choosing, said, rest, state, frame, shots)
    action()
}

private fun choiceDescription(name: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = name
}

internal fun startNotes(
    pad: Pad,
    notes: Notes,
    choosing: MutableState<Boolean>,
    open: MutableState<Boolean>,
    said: MutableState<String?>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Window?>,
    shots: MutableState<List<Attachment>>,
    source: NoteSource,
) {
    // Put the chooser away and toggle the panel.
    choosing.value = false
    // The panel toggles even when there is no session and nothing starts.
    toggle(open, choosing, said, rest, state, frame, shots)

    // Without a session there is nowhere to send the notes, so nothing starts.
    pad.state.value.session?.let {
        // A file source goes through picking a recording; every other source starts live.
        val fromFile = source == NoteSource.File
        if (fromFile) notes.pickRecording(true) else notes.start(source, true)
    }
}

@Composable
private fun FrameWindowScope.FloatingBubbleWindowContent(
    pad: Pad,
    frame: MutableState<Window?>,
    listening: Boolean,
    state: WindowState,
    session: State<NoteSession?>,
    notes: Notes,
    openIdea: (String) -> Unit,
    open: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    said: MutableState<String?>,
    rest: MutableState<Point>,
    shots: MutableState<List<Attachment>>,
    heard: NotesState?,
    saved: MutableState<String?>,
    scope: CoroutineScope,
    openPad: () -> Unit,
    shooting: MutableState<Boolean>,
    applicationScope: ApplicationScope,
    speaking: Dictation?,
    picking: MutableState<Attachment?>,
    draft: MutableState<String>,
    spoken: DictationState?,
    spokenAfter: MutableState<String>,
) {
    // Keyed on the window, so the reference is stored again only when the window instance changes.
    LaunchedEffect(window) { frame.value = window }

    val padState = pad.state.collectAsState()
    // The bubble's look follows the pad's appearance, the system theme and the device's opacity.
    val look = bubbleLook(
        padState.value.appearance,
        isSystemInDarkTheme(),
        padState.value.device.bubbleOpacity,
    )
    CompositionLocalProvider(LocalBubble provides look) {
        FloatingBubbleContent(
            listening, this, state, session, notes,
            pad = pad,
            openIdea = openIdea,
            open = open, choosing = choosing, said = said, rest = rest, frame = frame, shots = shots,
            heard = heard, saved = saved, scope = scope, openPad = openPad, shooting = shooting,
            applicationScope = applicationScope, speaking = speaking, picking = picking,
            draft = draft, spoken = spoken, spokenAfter = spokenAfter,
        )
    }
}

private fun notesKeepOf(keep: State<NotesKeep?>): NotesKeep? = keep.value

private fun removeDescription(label: String, semantics: SemanticsPropertyReceiver) {
    // Lowercases only the first letter, so "Screenshot" becomes "Remove screenshot".
    semantics.contentDescription = "Remove ${label.replaceFirstChar { it.lowercase() }}"
}
