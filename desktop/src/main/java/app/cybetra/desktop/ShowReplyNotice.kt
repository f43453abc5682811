package app.cybetra.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Pad
import app.cybetra.core.ReplyNotice
import app.cybetra.platform.FileStore
import app.cybetra.ui.Screen

import javax.swing.SwingUtilities

/**
 * Shows a reply notice natively; clicking it opens the idea. When the native
 * notice is not shown, records the reply and falls back to the tray.
 */
suspend fun showReplyNotice(
    notice: ReplyNotice,
    trayState: TrayState,
    windowState: WindowState,
    store: FileStore,
    pad: Pad,
    lastReply: MutableState<Pair<String, Long>?>,
    startScreen: MutableState<Screen>,
    visible: MutableState<Boolean>,
    focusSignal: MutableIntState,
) {
    // Whichever thread runs the click callback, showWindow is posted to the Swing event thread
    // with invokeLater.
    val shown = ReplyAlerts.showNative(notice) {
        SwingUtilities.invokeLater {
            showWindow(windowState, store, pad, startScreen, visible, focusSignal, Screen.Open(notice.ideaId))
        }
    }
    // A blank body gets a stock line, so the tray notice never shows empty text.
    if (!shown) {
        // Records the idea and the time in epoch milliseconds, only on the fallback path.
        lastReply.value = notice.ideaId to System.currentTimeMillis()
        // Tray fallback, with the chime as its sound.
        trayState.sendNotification(
            Notification(notice.title, notice.body.ifBlank { "Open the idea to read it." }, Notification.Type.Info),
        )
        ReplyAlerts.chimeForTray()
    }
}
