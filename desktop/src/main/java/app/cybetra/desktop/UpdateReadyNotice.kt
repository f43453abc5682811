package app.cybetra.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import app.cybetra.core.Updates

/**
 * Tells the user a downloaded update is ready, unless the updater installs it quietly.
 */
fun notifyUpdateReady(
    updater: Updater,
    trayState: TrayState,
    update: State<Updates.Release?>,
) {
    // Nothing is announced until a release has been downloaded, and a quiet installer applies it
    // without asking the user.
    val ready = update.value ?: return
    if (updater.installsQuietly) return
    trayState.sendNotification(
        Notification(
            "Cybetra ${ready.version} is ready",
            "Choose Update and restart in the Cybetra menu.",
        ),
    )
}
