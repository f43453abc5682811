/*
 * Holds the pad's two main screens. PadView is where a new idea is typed, given photos or a voice
 * note, and captured, above the list of ideas. OpenView shows one idea's markdown body, its
 * attachments and its thread. Draft keeps the unsaved input as Compose state held by the caller,
 * so it survives leaving PadView. Both screens use PinButton, which unpins through Pad directly
 * but pins by handing the idea and the pointer's screen position to the caller's pinIdea. Every
 * device action goes through DeviceKit and is offered only when its capability flag allows it.
 */
package app.cybetra.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Ads
import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.Markdown
import app.cybetra.core.MediaKind
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.Pictures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import java.awt.MouseInfo
import java.io.File
import java.net.URI

/** The new idea being written; it outlives a visit to another screen. */
internal class Draft {
    /**
     * This is a TextFieldValue rather than a String so the selection is kept; the Shift+Enter
     * handler needs it to place the newline.
     */
    var text by mutableStateOf(TextFieldValue())
    var attached by mutableStateOf(listOf<Attachment>())
    /**
     * This is set only from DeviceKit recording callbacks. While it is true, capture returns early
     * and the Capture button is disabled.
     */
    var recording by mutableStateOf(false)

    fun attach(a: Attachment) {
        // Images go through Pictures.add, and its result replaces the whole list. Other kinds,
        // such as a voice note, are appended without it.
        attached = if (a.kind == MediaKind.Image) Pictures.add(attached, a) else attached + a
    }
}

/** Pins [idea] where the pointer is now (the pin button's place on screen). */
private fun pinAtPointer(idea: Idea, pinIdea: (Idea, Int, Int) -> Unit) {
    // java.awt.MouseInfo can return null or throw where no pointer can be read. Both cases fall
    // back to (0, 0), so the pin still happens.
    val at = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
    pinIdea(idea, at?.x ?: 0, at?.y ?: 0)
}

@Composable
private fun PinButton(pad: Pad, idea: Idea, pinned: Boolean, pinIdea: (Idea, Int, Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val c = PadTheme.colors
    // Unpinning runs in a coroutine because setPinned is suspending. Pinning happens synchronously
    // in the click handler, while the pointer is still over the button.
    IconButton({ if (pinned) scope.launch { pad.setPinned(idea.id, false) } else pinAtPointer(idea, pinIdea) }) {
        Icon(pinIcon, if (pinned) "Unpin" else "Pin", Modifier.size(18.dp), tint = if (pinned) c.accent else c.muted)
    }
}

@Composable
internal fun PadView(
    pad: Pad,
    state: PadState,
    deviceKit: DeviceKit,
    draft: Draft,
    focusPulse: Int,
    ads: Ads?,
    open: (String) -> Unit,
    pinIdea: (Idea, Int, Int) -> Unit,
) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // busy is true from the start of a capture until its request finishes. It makes a second Enter
    // or click do nothing meanwhile.
    var busy by remember { mutableStateOf(false) }
    // Each new focusPulse value re-runs this and moves focus to the text field. runCatching covers
    // a requester that isn't attached yet.
    LaunchedEffect(focusPulse) { runCatching { focus.requestFocus() } }

    fun capture() {
        val text = draft.text.text.trim()
        val attached = draft.attached
        // The guard lives here and not only on the button, because Enter calls capture directly. A
        // draft counts as empty only when both the trimmed text and the attachments are empty.
        if (busy || draft.recording || (text.isEmpty() && attached.isEmpty())) return
        busy = true
        scope.launch {
            // A failed capture keeps the draft, so nothing typed is lost.
            if (runCatching { pad.capture(text, attached) }.getOrNull() != null) {
                draft.text = TextFieldValue()
                draft.attached = emptyList()
            }
            // busy is reset whether the capture succeeded or failed.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            draft.text, { draft.text = it },
            Modifier.fillMaxWidth().heightIn(min = 72.dp, max = 200.dp).focusRequester(focus).onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when {
                    (e.key == Key.Enter || e.key == Key.NumPadEnter) && e.isShiftPressed -> {
                        val v = draft.text
                        // The selection is replaced with a newline and the caret goes just after
                        // it. For example, "abcd" with the caret at 2 becomes "ab\ncd" with the
                        // caret at 3. It is done by hand because plain Enter captures.
                        val text = v.text.replaceRange(v.selection.min, v.selection.max, "\n")
                        draft.text = TextFieldValue(text, TextRange(v.selection.min + 1))
                        true
                    }
                    // Enter is consumed even when capture refuses, so it never types a newline.
                    e.key == Key.Enter || e.key == Key.NumPadEnter -> { capture(); true }
                    // A copied picture is attached; anything else pastes as text.
                    e.key == Key.V && (e.isCtrlPressed || e.isMetaPressed) -> deviceKit.pasteImage()?.let { draft.attach(it); true } ?: false
                    else -> false
                }
            },
            placeholder = { Text("What's the idea?") },
        )
        if (draft.attached.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (a in draft.attached) {
                Row(Modifier.background(c.surface, RoundedCornerShape(12.dp)).padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A voice note is labelled generically, and any other attachment by its file
                    // name.
                    Text(if (a.kind == MediaKind.Audio) "Voice note" else File(a.path).name, color = c.inkSoft, fontSize = 12.sp, maxLines = 1)
                    // minusAssign builds a new list without the first element equal to a. The list
                    // gets a new value, so the state change recomposes.
                    IconButton({ draft.attached -= a }, Modifier.size(28.dp)) { Icon(Icons.Filled.Close, "Remove", Modifier.size(14.dp)) }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Add photos is hidden once Pictures.isFull says the draft holds enough.
            if (deviceKit.canPickImages && !Pictures.isFull(draft.attached)) {
                TextButton({ deviceKit.pickImages { picked -> picked.forEach(draft::attach) } }) { Text("Add photos") }
            }
            if (deviceKit.canRecord) {
                if (draft.recording) {
                    // stopRecording may hand back null for a note too short to keep. Either way
                    // the recording flag is cleared.
                    TextButton({ deviceKit.stopRecording { a -> a?.let(draft::attach); draft.recording = false } }) { Text("Stop recording", color = c.danger) }
                    TextButton({ deviceKit.cancelRecording(); draft.recording = false }) { Text("Discard") }
                } else {
                    // The flag turns on only if the device reports that recording started.
                    TextButton({ deviceKit.startRecording { ok -> draft.recording = ok } }) { Text("Voice note") }
                }
            }
            // This empty weighted Box pushes Capture to the row's far end.
            Box(Modifier.weight(1f))
            Button(::capture, enabled = !busy && !draft.recording) { Text("Capture") }
        }
        state.error?.let { Text(it, color = c.danger, fontSize = 12.sp) }
        HorizontalDivider(color = c.hairline)
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by idea id, so their state follows an idea when the list reorders.
            items(state.ideas, key = { it.id }) { idea ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { open(idea.id) }.padding(start = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(idea.headline, Modifier.weight(1f), color = c.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The small dot marks a thread with unread replies.
                    if (idea.threadUnread) Box(Modifier.size(7.dp).clip(CircleShape).background(c.danger))
                    PinButton(pad, idea, idea.id in state.device.pinned, pinIdea)
                }
            }
        }
        // The ad is collected from ads.current. Nothing is drawn when there are no ads or the
        // current value is null.
        ads?.let { a ->
            val ad by a.current.collectAsState()
            ad?.let { shown ->
                val uri = LocalUriHandler.current
                // Failures to open the ad's link are swallowed.
                Column(Modifier.fillMaxWidth().background(c.tint, RoundedCornerShape(10.dp)).clickable { runCatching { uri.openUri(shown.url) } }.padding(10.dp)) {
                    Text(shown.title, color = c.ink, fontSize = 13.sp)
                    Text(shown.text, color = c.inkSoft, fontSize = 12.sp)
                }
            }
        }
        Text(deviceKit.summonHint, color = c.muted, fontSize = 12.sp)
    }
}

private fun readBytes(path: String): ByteArray =
    if (path.startsWith("http://") || path.startsWith("https://")) URI(path).toURL().readBytes() else File(path).readBytes()

@Composable
internal fun OpenView(pad: Pad, state: PadState, id: String, deviceKit: DeviceKit, pinIdea: (Idea, Int, Int) -> Unit) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    val known = state.ideas.find { it.id == id }
    // An idea the cached pad doesn't hold yet (a reply's, say) is asked of the server.
    val fetched by produceState<Idea?>(null, id, known == null) {
        if (known == null) value = runCatching { pad.find(id) }.getOrNull()
    }
    // Until the idea is found, the screen shows Opening…. fetched stays null when find throws or
    // returns nothing, so the screen keeps showing Opening… in that case too.
    val idea = known ?: fetched ?: return Text("Opening…", Modifier.padding(20.dp), color = c.muted)
    var copied by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf<String?>(null) }
    // The Copied label shows for two seconds. Sharing again while it shows leaves the key
    // unchanged, so the timer isn't restarted.
    LaunchedEffect(copied) { if (copied) { delay(2_000); copied = false } }
    // Playback stops when this view leaves or the id changes.
    DisposableEffect(id) { onDispose { deviceKit.stopPlayback() } }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { if (copied) Text("Copied", color = c.accentText, fontSize = 13.sp) }
            // share returns false when the text was only copied, and only then does the Copied
            // label appear.
            IconButton({ if (!deviceKit.share(shareText(idea))) copied = true }) { Icon(Icons.Filled.Share, "Share", tint = c.muted) }
            PinButton(pad, idea, id in state.device.pinned, pinIdea)
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The tapped line's task box is toggled in the body as currently shown, and the whole
            // new body is saved through pad.edit.
            MarkdownView(idea.body) { line -> scope.launch { pad.edit(idea.id, Markdown.toggleTask(idea.body, line)) } }
            for (a in idea.attachments) when (a.kind) {
                MediaKind.Image -> {
                    // Each image is decoded off the main thread and keyed on its path. A failed
                    // read or decode leaves null, and nothing is drawn for that attachment.
                    val bitmap by produceState<ImageBitmap?>(null, a.path) {
                        value = withContext(Dispatchers.IO) {
                            runCatching { SkiaImage.makeFromEncoded(readBytes(a.path)).toComposeImageBitmap() }.getOrNull()
                        }
                    }
                    bitmap?.let { Image(it, null, Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit) }
                }
                // playing names the one clip marked as playing. The end callback clears it only if
                // it still names this clip, so an end arriving after another clip started leaves
                // the newer one marked.
                MediaKind.Audio -> OutlinedButton({
                    if (playing == a.path) { deviceKit.stopPlayback(); playing = null }
                    else { playing = a.path; deviceKit.play(a.path) { if (playing == a.path) playing = null } }
                }) { Text(if (playing == a.path) "Stop" else "Play voice note") }
                // The desktop plays no video itself: the browser does.
                MediaKind.Video -> {
                    val uri = LocalUriHandler.current
                    OutlinedButton({ runCatching { uri.openUri(a.path) } }) { Text("Open video") }
                }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = c.hairline)
        // The thread is capped at 240 dp high, below the body, and keeps its own title because
        // nested is left false.
        IdeaThread(pad, id, Modifier.fillMaxWidth().heightIn(max = 240.dp))
    }
}
