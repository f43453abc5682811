package app.cybetra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Appearance
import app.cybetra.core.notes.NoteSource
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesChoices
import app.cybetra.core.notes.NotesKeep
import app.cybetra.ui.bubbleLook

/**
 * Used when no look is provided above; being static, providing a new value recomposes everything
 * below it, not just the readers.
 */
private val LocalBubble = staticCompositionLocalOf { bubbleLook(Appearance(), true, 1f) }

/**
 * The notes options panel. Two halves:
 *
 *  - **Source**: lists the offered sources; tapping one starts notes with it.
 *  - **Session default**: a picker over [NotesKeep] entries that sets the notes' keep mode,
 *    followed by the hint of the current one.
 */
@Composable
private fun NotesChoicesPanel(
    notes: Notes,
    onStart: (NoteSource) -> Unit,
) {
    val c = LocalBubble.current
    val offered = notes.offered
    // The one to mark as the likely pick (last used, else the bubble default) - just a hint; nothing starts until tap.
    val preselected = remember {
        // Computed once: remember has no keys, so if offered or lastSource changes while the panel
        // stays composed, the marker does not move.
        NotesChoices.preselected(offered, notes.lastSource, NotesChoices.BUBBLE_DEFAULT)
    }
    // Selection follows this flow, so a tapped segment highlights only after setKeep makes keep
    // emit the new mode.
    val keep by notes.keep.collectAsState()

    // The padding before clip and background is an outer margin; the padding after them is inner
    // spacing on the box.
    Column(
        modifier = Modifier
            .padding(end = 4.dp)
            .width(300.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(c.box)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "What are you listening to?",
            color = c.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        )
        // With nothing offered, only the title and the keep picker show.
        offered.forEach { source ->
            val chosen = source == preselected
            // clickable sits after clip so the ripple keeps the rounded shape, and before padding
            // so the padded area is tappable too.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (chosen) c.raised else Color.Transparent)
                    .then(
                        if (chosen) Modifier.border(1.dp, c.ink.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                        else Modifier,
                    )
                    .clickable { onStart(source) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) {
                Text(source.label, color = c.ink, fontSize = 14.sp)
                Text(source.hint, color = c.muted, fontSize = 12.sp)
            }
        }

        // Session default: one segment per keep mode.
        Row(
            modifier = Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(c.raised)
                .padding(3.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Segments follow the enum's declared order, and weight(1f) gives each an equal width.
            NotesKeep.entries.forEach { k ->
                val selected = k == keep
                Text(
                    k.label,
                    color = if (selected) c.onAccent else c.ink,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) c.accent else Color.Transparent)
                        .clickable { notes.setKeep(k) }
                        .padding(vertical = 6.dp),
                )
            }
        }
        Text(
            keep.hint,
            color = c.muted,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 6.dp, top = 2.dp),
        )
    }
}
