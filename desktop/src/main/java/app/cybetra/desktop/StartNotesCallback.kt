/*
 * Bundles the pad, the notes, the window and UI state holders and the attachment list into a
 * function object that takes only a NoteSource. Code can pass this around in place of the full set
 * of values, and calling it later runs startNotes with the stored values plus that source.
 */
package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.Notes

import java.awt.Point
import java.awt.Window

/**
 * Wraps startNotes and its nine captured values as a (NoteSource) -> Unit.
 */
private class StartNotesCallback(
    private val pad: Pad,
    private val notes: Notes,
    private val choosing: MutableState<Boolean>,
    private val open: MutableState<Boolean>,
    private val said: MutableState<String?>,
    private val rest: MutableState<Point>,
    private val state: WindowState,
    private val frame: MutableState<Window?>,
    private val shots: MutableState<List<Attachment>>,
) : (NoteSource) -> Unit {
    /**
     * Passes every stored field to startNotes in declaration order, with the incoming source last.
     */
    override fun invoke(source: NoteSource) {
        startNotes(
            pad,
            notes,
            choosing,
            open,
            said,
            rest,
            state,
            frame,
            shots,
            source,
        )
    }
}
