/*
 * Shows one idea's message thread with a reply box, and reloads it every ten seconds while it is
 * on screen. A LaunchedEffect loop calls load, which fetches the thread and compares it with the
 * list already shown through shouldMarkRead. It marks the thread read only when a message from
 * someone else has an id not seen before. While the view exists, a DisposableEffect claims
 * Pad.threadOnScreen for the idea. Sending posts the trimmed reply and, when that succeeds, clears
 * the field and reloads at once instead of waiting for the next tick.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Pad
import app.cybetra.core.ThreadMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// How often an open thread looks for new replies.
private const val THREAD_REFRESH_MS = 10_000L

/** True when [now] holds someone else's message that wasn't in [before] (null: the thread just opened). */
internal fun shouldMarkRead(before: List<ThreadMessage>?, now: List<ThreadMessage>): Boolean =
    now.any { m -> !m.mine && before.orEmpty().none { it.id == m.id } }

/**
 * The thread of the idea [id]: its messages and a reply field. While it is shown, [Pad.threadOnScreen]
 * names the idea (so its replies raise no alert) and new replies are marked read. [nested] drops
 * the title, for a thread inside a small note.
 */
@Composable
fun IdeaThread(pad: Pad, id: String, modifier: Modifier = Modifier, nested: Boolean = false) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    // This stays null until the first successful load, which has two uses. The list below shows
    // the Loading or failure text while it is null. shouldMarkRead treats null as a thread just
    // opened, so any message from others marks it read. The remember key is id, so switching ideas
    // starts from null again.
    var messages by remember(id) { mutableStateOf<List<ThreadMessage>?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    var reply by remember(id) { mutableStateOf("") }

    suspend fun load() {
        // A failed fetch sets failed and returns without touching messages. A thread already shown
        // stays on screen, and only a thread that never loaded shows the error.
        val now = runCatching { pad.thread(id) }.getOrElse { failed = true; return }
        failed = false
        // The comparison must run before messages is replaced. If the shown ids are a and b and
        // the fetch brings a, b and c, with c from someone else, markRead is called. If c is one's
        // own, it is not. A failing markRead is swallowed, and the list still updates.
        if (shouldMarkRead(messages, now)) runCatching { pad.markRead(id) }
        messages = now
    }
    // The effect is keyed on pad and id, so opening another idea re-runs it and names the new id.
    DisposableEffect(pad, id) {
        pad.threadOnScreen = id
        // Another thread may have been shown meanwhile; only clear our own.
        onDispose { if (pad.threadOnScreen == id) pad.threadOnScreen = null }
    }
    LaunchedEffect(pad, id) {
        // The loop ends only when the effect is cancelled: the view leaves, or pad or id change.
        // Fetch errors are caught inside load, so a failed round waits the full ten seconds and
        // tries again.
        while (true) { load(); delay(THREAD_REFRESH_MS) }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (!nested) Text("Thread", color = c.ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // With weight and fill = false, the list takes only the height its messages need. In a
        // height-bounded parent it scrolls instead of pushing the reply row out of view.
        Column(
            Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val list = messages
            when {
                list == null -> Text(if (failed) "Couldn't load the thread." else "Loading…", color = c.muted, fontSize = 13.sp)
                list.isEmpty() -> Text("No messages yet.", color = c.muted, fontSize = 13.sp)
                else -> for (m in list) {
                    // Own messages sit at the end edge on the tint colour, and others' sit at the
                    // start edge on the surface colour. Bubbles are capped at 420 dp wide.
                    Column(
                        Modifier.align(if (m.mine) Alignment.End else Alignment.Start).widthIn(max = 420.dp)
                            .background(if (m.mine) c.tint else c.surface, RoundedCornerShape(10.dp))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        Text(m.author, color = c.muted, fontSize = 11.sp)
                        Text(m.text, color = c.ink, fontSize = 14.sp)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(reply, { reply = it }, Modifier.weight(1f), placeholder = { Text("Reply") }, maxLines = 4)
            // The text is trimmed before posting. If post throws, the field keeps its text so it
            // can be sent again. Because enabled uses isNotBlank, a reply of only spaces can't be
            // sent.
            IconButton(
                onClick = {
                    val text = reply.trim()
                    scope.launch { runCatching { pad.post(id, text) }.onSuccess { reply = ""; load() } }
                },
                enabled = reply.isNotBlank(),
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = c.accentText) }
        }
    }
}
