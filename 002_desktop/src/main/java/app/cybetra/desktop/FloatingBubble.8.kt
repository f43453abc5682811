package app.cybetra.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import app.cybetra.core.Appearance
import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.Pictures
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationState
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesKeep
import app.cybetra.core.notes.NotesState
import app.cybetra.ui.BubbleLook
import app.cybetra.ui.bubbleLook
import java.awt.Point
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LocalBubble = staticCompositionLocalOf { bubbleLook(Appearance(), true, 1f) }

/**
 * Takes a screenshot of the screen the bubble rests on. The panel is closed first and the
 * capture waits a quarter of a second, so the screen beneath it has time to repaint.
 */
private fun takeScreenshot(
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
        BubbleScreenshot.screenAt(rest.value.x + 32, rest.value.y + 32)

    // Set before the delay and cleared as soon as the capture returns, whether or not it produced
    // a picture.
    shooting.value = true
    scope.launch {
        delay(250)
        // The capture runs on the IO dispatcher so the blocking grab does not hold up the UI
        // thread.
        val picture = withContext(Dispatchers.IO) { captureScreen(home) }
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

private fun startNotes(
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
    session: State<*>,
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
    speaking: Dictation,
    picking: MutableState<String?>,
    draft: MutableState<String?>,
    spoken: DictationState,
    spokenAfter: MutableState<String?>,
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
