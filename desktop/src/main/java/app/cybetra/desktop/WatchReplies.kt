package app.cybetra.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowState

import app.cybetra.core.Pad
import app.cybetra.platform.FileStore
import app.cybetra.ui.Screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Watches for replies and raises a notice for each one in [scope]. */
suspend fun watchReplies(
    pad: Pad,
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    trayState: TrayState,
    windowState: WindowState,
    store: FileStore,
    lastReply: MutableState<Pair<String, Long>?>,
    startScreen: MutableState<Screen>,
    focusSignal: MutableIntState,
) {
    // The on-screen check reads visible and threadOnScreen as each reply arrives, not once when
    // watching starts.
    ReplyAlerts.run(pad) { notice ->
        // A reply the user is already looking at needs no alert.
        if (visible.value && pad.threadOnScreen == notice.ideaId) return@run
        // Each notice runs in its own coroutine in [scope], so the callback returns without
        // waiting for it.
        scope.launch {
            showReplyNotice(
                notice, trayState, windowState, store, pad, lastReply,
                startScreen, visible, focusSignal,
            )
        }
    }
}
