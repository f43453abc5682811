package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.Notes

import java.awt.Point
import java.awt.Window

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Wraps startNotes and its nine captured values as a (NoteSource) -> Any? (a function reference
 * can't narrow its result to Unit). The arity 1 and the
 * signature string must stay in step with that function's parameter list, in this order.
 */
private class StartNotesCallback(
    private val pad: Pad,
    private val notes: Notes,
    private val choosing: MutableState<Boolean>,
    private val opened: MutableState<Boolean>,
    private val said: MutableState<String?>,
    private val rest: MutableState<Point>,
    private val state: WindowState,
    private val frame: MutableState<Window?>,
    private val shots: MutableState<List<Attachment>>,
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "startNotes",
    "startNotes(" +
        "Lapp/cybetra/core/Pad;" +
        "Lapp/cybetra/core/notes/Notes;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/ui/window/WindowState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Lapp/cybetra/core/notes/NoteSource;)V",
    0,
), (NoteSource) -> Any? {
    /**
     * Each call passes the captured values unchanged, followed by the chosen source.
     */
    override fun invoke(source: NoteSource) {
        startNotes(
            pad,
            notes,
            choosing,
            opened,
            said,
            rest,
            state,
            frame,
            shots,
            source,
        )
    }
}
