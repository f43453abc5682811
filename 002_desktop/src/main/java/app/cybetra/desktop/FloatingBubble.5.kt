package app.cybetra.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import app.cybetra.core.Appearance
import app.cybetra.core.Area
import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationState
import app.cybetra.core.notes.Notes
import app.cybetra.ui.AreaPicker
import app.cybetra.ui.BubbleLook
import app.cybetra.ui.CybetraTheme
import app.cybetra.ui.bubbleLook
import java.awt.Point
import java.awt.image.BufferedImage
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds one part of the floating bubble's top-level declarations: the bubble's
// look, the screenshot picker, the spot and hint helpers, and the save path. The members
// below are declared in other parts and are used here:
//
// fun onAreaPicked(picture: BufferedImage, picking: MutableState<Attachment?>, window: FrameWindowScope, whole: Attachment, shots: MutableState<List<Attachment>>, area: Area): Unit
// fun isOpen(open: MutableState<Boolean>): Boolean
// fun draftText(draft: MutableState<String>): String
// fun setDraft(draft: MutableState<String>, s: String)
// fun setSaved(saved: MutableState<String?>, s: String?)
// fun shotsOf(shots: MutableState<List<Attachment>>): List<Attachment>
// fun setShots(shots: MutableState<List<Attachment>>, list: List<Attachment>)
// fun setRest(rest: MutableState<Point>, point: Point)
// fun setPicking(picking: MutableState<Attachment?>, attachment: Attachment?)
// fun floatingBubbleChoose(open: MutableState<Boolean>, choosing: MutableState<Boolean>, said: MutableState<Boolean>, rest: MutableState<Point>, state: WindowState, frame: MutableState<Boolean>, shots: MutableState<List<Attachment>>, then: () -> Unit)

private val LocalBubble: ProvidableCompositionLocal<BubbleLook> =
    staticCompositionLocalOf { bubbleLook(Appearance(), true, 1.0f) }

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
    said: MutableState<Boolean>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Boolean>,
    shots: MutableState<List<Attachment>>,
) {
    // The notice is cleared first; the idea opens only as the follow-up step that
    // floatingBubbleChoose runs.
    setSaved(saved, null)
    floatingBubbleChoose(open, choosing, said, rest, state, frame, shots) { openIdea(done) }
}

private fun choosePad(
    openPad: () -> Unit,
    open: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    said: MutableState<Boolean>,
    rest: MutableState<Point>,
    state: WindowState,
    frame: MutableState<Boolean>,
    shots: MutableState<List<Attachment>>,
) {
    floatingBubbleChoose(open, choosing, said, rest, state, frame, shots, openPad)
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
    if (draftText(draft).isEmpty()) {
        // The percentage is first * 100 / second, for example 30 of 120 gives 25%; a total of zero
        // or less is raised to 1, so this never divides by zero.
        Text(
            if (download != null) "Getting speech ready, once \u00b7 ${download.first * 100 / download.second.coerceAtLeast(1L)}%"
            else if (spoken?.active == true) "Listening\u2026"
            else if (shotsOf(shots).isNotEmpty()) "Add a few words (or just Capture)"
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
    val text = draftText(draft).trim()
    val attached = shotsOf(shots)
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
