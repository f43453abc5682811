package app.cybetra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import app.cybetra.core.Appearance
import app.cybetra.core.Idea
import app.cybetra.core.Markdown
import app.cybetra.core.Pad
import app.cybetra.platform.ideaDragSource
import app.cybetra.ui.MarkdownView
import app.cybetra.ui.PadTheme
import app.cybetra.ui.CybetraTheme
import app.cybetra.ui.pinIcon
import app.cybetra.ui.shareText

import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import kotlinx.coroutines.launch

private val NOTE = DpSize(300.dp, 240.dp)

@Composable
fun ApplicationScope.PinnedNotes(pad: Pad, places: PinPlaces) {
    val state by pad.state.collectAsState()
    // Without a session no note windows are shown, even if pinned ids exist.
    if (state.session == null) return

    val pinned = state.device.pinned
    places.forget(pinned)  // drop remembered places of notes that are no longer pinned
    pinned.forEachIndexed { index, id ->
        val idea = state.ideas.firstOrNull { it.id == id } ?: return@forEachIndexed
        // Keying by id keeps each window and its state bound to its own note when the pinned list
        // is reordered or shortened.
        key(id) {
            val at = places.get(id)
                ?: places.fallback(index).also { places.set(id, it) }
            NoteWindow(pad, idea, state.appearance, at, places)
        }
    }
}

@Composable
private fun NoteWindow(
    pad: Pad,
    idea: Idea,
    appearance: Appearance,
    at: Point,
    places: PinPlaces,
) {
    val scope = rememberCoroutineScope()
    // The position is read only when the state is first remembered. Later moves reach PinPlaces
    // through the listener below, not through this state.
    val windowState = rememberWindowState(position = WindowPosition(at.x.dp, at.y.dp), size = NOTE)

    Window(
        onCloseRequest = { scope.launch { pad.setPinned(idea.id, false) } },
        state = windowState,
        title = idea.headline.ifBlank { "Cybetra note" },
        undecorated = true,
        transparent = true,
        resizable = true,
        focusable = true,
        alwaysOnTop = true,
    ) {
        // Remember the note's position whenever its window moves.
        val window = this.window
        // The listener is removed on dispose so a closed note stops writing its place.
        DisposableEffect(window) {
            val listener = object : ComponentAdapter() {
                override fun componentMoved(e: ComponentEvent) = places.set(idea.id, window.location)
            }
            window.addComponentListener(listener)
            onDispose { window.removeComponentListener(listener) }
        }

        CybetraTheme(appearance = appearance) {
            val c = PadTheme.colors
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .shadow(14.dp, RoundedCornerShape(18.dp))
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.canvas)
                    .border(1.dp, c.faint, RoundedCornerShape(18.dp))
            ) {
                // The whole head drags the window.
                WindowDraggableArea {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(c.surface)
                            .padding(start = 12.dp, end = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(pinIcon, null, Modifier.size(14.dp), tint = c.accentText)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            idea.headline,
                            modifier = Modifier.weight(1f),
                            color = c.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Closing a note is unpinning it.
                        IconButton(onClick = { scope.launch { pad.setPinned(idea.id, false) } }) {
                            Icon(Icons.Filled.Close, "Unpin", Modifier.size(16.dp), tint = c.muted)
                        }
                    }
                }

                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .ideaDragSource(shareText(idea)) { _, _ -> }  // the note's text can be dragged out
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    MarkdownView(idea.body) { line ->
                        scope.launch { pad.edit(idea.id, Markdown.toggleTask(idea.body, line)) }
                    }
                }
            }
        }
    }
}
