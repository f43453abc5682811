package app.cybetra.ui.reaction

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Pad
import app.cybetra.core.notes.NotesPhase
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.clockLabel
import app.cybetra.core.notes.notesEnded
import app.cybetra.platform.dateLabel
import app.cybetra.ui.PadTheme
import kotlinx.coroutines.launch

/**
 * The running notes session: what it is doing, its clock and what was heard, with Stop, Save
 * (then [onOpenIdea] with the new idea), Open Cybetra ([onOpenApp]) and Discard.
 * [keyboard]: the panel sits in the app's own window, so it takes the keyboard (Ctrl/Cmd+Enter
 * saves, Ctrl/Cmd+. stops) and there is no app to open.
 */
@Composable
fun NotePanel(
    notes: Notes,
    pad: Pad,
    onOpenIdea: (String) -> Unit,
    onOpenApp: () -> Unit,
    keyboard: Boolean,
    onDiscard: () -> Unit,
) {
    val session = notes.session.collectAsState().value ?: return
    val state by session.state.collectAsState()
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    var saving by remember(session) { mutableStateOf(false) }
    var problem by remember(session) { mutableStateOf<String?>(null) }
    val running = !notesEnded(state.phase)

    fun save() {
        if (saving) return
        saving = true
        scope.launch {
            val idea = runCatching { notes.save(pad, dateLabel(state.startedAt)) }.getOrNull()
            saving = false
            if (idea != null) onOpenIdea(idea.id) else problem = "Couldn't save the notes. Try again."
        }
    }

    val focus = remember { FocusRequester() }
    if (keyboard) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val keys = if (!keyboard) Modifier else Modifier
        .onPreviewKeyEvent { e ->
            val command = e.type == KeyEventType.KeyDown && (e.isCtrlPressed || e.isMetaPressed)
            when {
                command && e.key == Key.Enter && state.segments.isNotEmpty() -> true.also { save() }
                command && e.key == Key.Period && running -> true.also { session.stop() }
                else -> false
            }
        }
        .focusRequester(focus)
        .focusable()

    Column(
        keys.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val doing = when (state.phase) {
                NotesPhase.Starting -> state.hint ?: "Getting ready…"
                NotesPhase.Listening -> "Listening · ${session.source.label}"
                NotesPhase.Transcribing -> "Writing notes from ${session.name}"
                NotesPhase.Done -> if (saving) "Saving…" else "Done"
                NotesPhase.Error -> "Stopped"
            }
            Text(doing, Modifier.weight(1f), color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(clockLabel(state.position), color = if (running) c.accentText else c.muted, fontSize = 14.sp)
        }
        state.download?.let { (done, total) ->
            Text("Getting the speech model ready, once · ${done * 100 / total.coerceAtLeast(1)}%", color = c.muted, fontSize = 12.sp)
            LinearProgressIndicator(progress = { done.toFloat() / total.coerceAtLeast(1) }, Modifier.fillMaxWidth())
        }
        if (state.phase == NotesPhase.Transcribing) {
            LinearProgressIndicator(progress = { state.progress ?: 0f }, Modifier.fillMaxWidth())
        }
        (problem ?: state.error)?.let { Text(it, color = c.danger, fontSize = 13.sp) }

        val scroll = rememberScrollState()
        LaunchedEffect(state.segments.size) { scroll.animateScrollTo(scroll.maxValue) }
        Column(Modifier.weight(1f, fill = false).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (state.segments.isEmpty()) {
                Text(if (running) "What is heard shows here." else "Nothing was heard.", color = c.muted, fontSize = 13.sp)
            }
            state.segments.forEach { s ->
                Row {
                    Text(clockLabel(s.start), Modifier.width(44.dp), color = c.muted, fontSize = 12.sp)
                    Text(s.text, color = c.ink, fontSize = 13.sp)
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (running) OutlinedButton({ session.stop() }) { Text("Stop") }
            if (state.segments.isNotEmpty()) {
                Button(
                    ::save,
                    enabled = !saving,
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent),
                ) { Text("Save") }
            }
            if (!keyboard) TextButton(onOpenApp) { Text("Open Cybetra", color = c.inkSoft) }
            TextButton(onDiscard) { Text("Discard", color = c.danger) }
        }
        if (keyboard) Text("Ctrl+Enter saves · Ctrl+. stops", color = c.muted, fontSize = 11.sp)
    }
}
