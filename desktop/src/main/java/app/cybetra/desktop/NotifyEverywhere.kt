package app.cybetra.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import app.cybetra.platform.FileStore

suspend fun notifyEverywhere(
    signedIn: Boolean,
    appPath: String?,
    store: FileStore,
    origin: String,
    trayState: TrayState,
) {
    // Only when signed in and an app path is known.
    if (!signedIn || appPath == null) return
    // A null result sends no notice; any other value becomes the notice body.
    Everywhere.runOnce(store, origin)?.let {
        trayState.sendNotification(Notification("Cybetra is everywhere on this computer", it))
    }
}
