/*
 * Reports whether a notes run has finished, either by success (Done) or by failure (Error).
 */
package app.cybetra.desktop

import app.cybetra.core.notes.NotesPhase
import app.cybetra.core.notes.NotesState

internal fun notesEnded(state: NotesState): Boolean =
  state.phase == NotesPhase.Done || state.phase == NotesPhase.Error
