package app.cybetra.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

/** Forwards handoff notices to the user, natively or through the tray. */
suspend fun forwardNotices(trayState: TrayState) {
    // Notices arrive as title and body pairs and are handled one at a time, in order.
    Handoffs.notices.collect { (title, body) ->
        // Tray only when the native notice fails.
        if (!AgentLauncher.notifyNative(title, body)) {
            trayState.sendNotification(Notification(title, body))
        }
    }
}
