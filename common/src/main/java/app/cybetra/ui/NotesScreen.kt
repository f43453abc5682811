package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Pad
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesChoices
import app.cybetra.core.notes.NotesKeep
import app.cybetra.ui.reaction.NotePanel

/** Take notes: pick what to listen to (or a recording) and whether to keep the audio; the running session's panel. */
@Composable
fun NotesScreen(notes: Notes, pad: Pad, onOpenIdea: (String) -> Unit) {
    val c = PadTheme.colors
    val session by notes.session.collectAsState()
    if (session != null) {
        Box(Modifier.fillMaxSize().padding(16.dp)) {
            NotePanel(notes, pad, onOpenIdea, onOpenApp = {}, keyboard = true, onDiscard = notes::discard)
        }
        return
    }
    val keep by notes.keep.collectAsState()
    val offered = notes.offered
    // The likely pick is only marked; nothing starts until a source is clicked.
    val marked = remember(offered) { NotesChoices.preselected(offered, notes.lastSource, NotesChoices.SCREEN_DEFAULT) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("What are you listening to?", color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        offered.forEach { source ->
            val shape = RoundedCornerShape(14.dp)
            Column(
                Modifier.fillMaxWidth().clip(shape)
                    .background(if (source == marked) c.tint else Color.Transparent)
                    .border(1.dp, if (source == marked) c.accent else c.edge, shape)
                    .clickable { notes.start(source, inBubble = false) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(source.label, color = c.ink, fontSize = 14.sp)
                Text(source.hint, color = c.muted, fontSize = 12.sp)
            }
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NotesKeep.entries.forEach { k ->
                FilterChip(selected = k == keep, onClick = { notes.setKeep(k) }, label = { Text(k.label) })
            }
        }
        Text(keep.hint, color = c.muted, fontSize = 12.sp)
    }
}
