package app.cybetra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.cybetra.core.Updates
import app.cybetra.core.notes.NoteSession

import kotlinx.coroutines.delay

/**
 * Install a ready update on its own, two minutes after it is found, when the
 * window is hidden, no note session is open and the updater installs quietly.
 */
suspend fun installQuietly(
    updater: Updater,
    update: State<Updates.Release?>,
    visible: MutableState<Boolean>,
    session: State<NoteSession?>,
) {
    // These checks run once, before the wait; showing the window or opening a session during the
    // delay does not stop the install.
    if (update.value == null || visible.value || session.value != null) return
    if (!updater.installsQuietly) return
    delay(QUIET_INSTALL_AFTER_MS)
    updater.installReady()
}
