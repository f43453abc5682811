package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import app.cybetra.core.Attachment
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.NoteSession
import app.cybetra.core.notes.Notes
import app.cybetra.desktop.reaction.DesktopReaction
import java.awt.Point
import java.awt.Window
import java.io.File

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

private fun saved(state: MutableState<String>): String = state.value

private fun setSaved(state: MutableState<String>, value: String) {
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
    notes.dictate(notify = true)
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
    val screenAt = BubbleScreenshot.screenAt(rest(rest).x + SIZE / 2, rest(rest).y + SIZE / 2)
    val y0 = rest(rest).y.coerceAtMost(screenAt.y + screenAt.height - h).coerceAtLeast(screenAt.y)
    // Keep the panel inside the bubble's screen. If h is taller than that screen, the later
    // coerceAtLeast wins and the panel's top sits at the screen's top. For example, with a screen
    // at y 0 and height 1080, h 326 and rest.y 900, y0 is 754.
    setBounds(state, frame, rest(rest).x - PANEL_WIDTH + SIZE, y0, PANEL_WIDTH, h)
}

private fun toggle(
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
private fun ApplicationScope.remove(shots: MutableState<List<Attachment>>, gone: Attachment) {
    runCatching { File(gone.path).delete() }
    // List minus an element drops only its first equal entry. The entry is dropped even if
    // deleting the file failed.
    setShots(shots, shots(shots) - gone)
}
