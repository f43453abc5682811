package app.cybetra.desktop

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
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
import app.cybetra.core.Pad
import app.cybetra.platform.ideaDragSource
import app.cybetra.ui.IdeaThread
import app.cybetra.ui.LocalPadColors
import app.cybetra.ui.MarkdownView
import app.cybetra.ui.PadTheme
import app.cybetra.ui.CybetraTheme
import app.cybetra.ui.chatIcon
import app.cybetra.ui.notesIcon
import app.cybetra.ui.paperFor
import app.cybetra.ui.pinIcon
import app.cybetra.ui.shareText

import java.awt.Point

import kotlinx.coroutines.launch

/** Shadow room around each note card. */
private val SHADOW_ROOM = 14.dp

/** Height a note grows to when its thread is opened. */
private val THREAD_HEIGHT = 420.dp

/** The note's window size: a 300×240 card plus its shadow room, less 20dp each way. */
internal val NOTE = DpSize(300.dp, 240.dp) + DpSize(SHADOW_ROOM * 2 - 20.dp, SHADOW_ROOM * 2 - 20.dp)

/**
 * One floating, always-on-top window per pinned idea. A note's window goes away again when its idea
 * is unpinned; nothing is shown without a session or in private mode.
 */
@Composable
fun ApplicationScope.PinnedNotes(pad: Pad, places: PinPlaces) {
    val state by pad.state.collectAsState()
    // Without a session no note windows are shown, even if pinned ids exist.
    // Returning here composes no windows, so every note closes when the session ends or private
    // mode turns on.
    if (state.session == null || state.appearance.privateMode) return
    val pinned = state.device.pinned
    // Runs on every recomposition, before any position below is read or assigned.
    places.forget(pinned)  // drop remembered places of notes that are no longer pinned
    pinned.forEachIndexed { index, id ->
        // Skip a pinned id whose idea is gone.
        val idea = state.ideas.firstOrNull { it.id == id } ?: return@forEachIndexed
        // Keying by id ties each window and its remembered state to its idea, so unpinning one
        // note does not hand its state to the next.
        key(id) {
            // Each note follows the current appearance live.
            val appearance = state.appearance
            // A new note gets a fallback spot from its index in the pinned list and stores it at
            // once, so later recompositions reuse that spot even if the index shifts.
            val at = places.get(id) ?: places.fallback(index).also { places.set(id, it) }
            NoteWindow(pad, idea, appearance, at, places)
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
    // The position and size are only read when this state is first created; later changes to at do
    // not move an open window.
    val windowState = rememberWindowState(
        position = WindowPosition(at.x.dp, at.y.dp),
        size = NOTE,
    )
    // The note's own view: notes and thread are toggled per window (not global app state) and do
    // not persist; a note with unread thread messages opens on its thread.
    var showThread by remember(idea.id) { mutableStateOf(idea.threadUnread) }
    // This only opens the thread; reading the messages does not switch back to the note.
    LaunchedEffect(idea.threadUnread) { if (idea.threadUnread) showThread = true }
    // Opening the thread makes it readable: grow just enough (never shrink a note the user has
    // enlarged, and leave it where it is on screen).
    LaunchedEffect(showThread) {
        // With the default 308×248dp note, the height becomes 420dp and the width stays 308dp; a
        // note already 420dp or taller is left alone.
        if (showThread && windowState.size.height < THREAD_HEIGHT) {
            windowState.size = DpSize(windowState.size.width, THREAD_HEIGHT)
        }
    }
    // The headline falls back only for the window title; the title bar text shows the headline as
    // it is, even when blank.
    val title = idea.headline.ifBlank { "Cybetra note" }
    Window(
        onCloseRequest = { scope.launch { unpinIdea(pad, idea) } },
        state = windowState,
        title = title,
        undecorated = true,
        transparent = Translucency.supported,
        resizable = true,
        focusable = true,
        alwaysOnTop = true,
    ) {
        DisposableEffect(window) {
            // Remember where the user moves the note.
            val listener = PinPositionListener(places, idea, this@Window)
            window.addComponentListener(listener)
            // Removing the listener on dispose stops a closed note from still writing its
            // position.
            ListenerDisposer(this@Window, listener)
        }
        CybetraTheme(appearance) {
            // Each note takes its paper colours from its id, laid over the theme's colours.
            val paper = paperFor(idea.id)
            val base = PadTheme.colors
            CompositionLocalProvider(
                LocalPadColors provides base.copy(
                    tint = paper.bg,
                    edge = paper.edge.copy(alpha = 0.45f),
                    ink = paper.ink,
                    inkSoft = paper.ink.copy(alpha = 0.7f),
                    hairline = paper.ink.copy(alpha = 0.15f),
                    accent = paper.ink,
                    danger = paper.ink,
                    substrate = paper.bg,
                    dark = false,
                ),
            ) {
                // This is read inside the provider, so colors holds the paper colours rather than the
                // base theme.
                val colors = PadTheme.colors
                // A lifted card with a shadow and a larger bottom-end corner, when the window can be
                // translucent.
                val shape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomEnd = 18.dp, bottomStart = 4.dp)
                val shadowed = Translucency.supported
                Column(
                    Modifier
                        .fillMaxSize()
                        .then(
                            if (shadowed) {
                                // The padding insets the card so the shadow draws inside the
                                // transparent window. Clipping before the background keeps the
                                // margin transparent.
                                Modifier
                                    .padding(SHADOW_ROOM)
                                    .shadow(
                                        5.dp,
                                        shape,
                                        ambientColor = Color.Black.copy(alpha = 0.18f),
                                        spotColor = Color.Black.copy(alpha = 0.28f),
                                    )
                                    .clip(shape)
                            } else {
                                // Without translucency the paper fills the whole window, with no
                                // shadow or rounded corners.
                                Modifier
                            },
                        )
                        .background(paper.bg),
                ) {
                    // Title bar: drag to move (this is an undecorated window), pin glyph + headline,
                    // a notes/thread toggle (the thread dot signals unread messages), and a close
                    // (unpin).
                    WindowDraggableArea {
                        Row(
                            Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(pinIcon, null, Modifier.size(14.dp), tint = colors.muted)
                            Spacer(Modifier.width(6.dp))
                            Text(
                                idea.headline,
                                Modifier.weight(1f),
                                color = colors.ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            IconButton({ showThread = !showThread }) {
                                Box {
                                    Icon(
                                        if (showThread) notesIcon else chatIcon,
                                        if (showThread) "Show the note" else "Show the thread",
                                        Modifier.size(16.dp),
                                        tint = colors.muted,
                                    )
                                    // PadTheme.colors.danger is paper.ink here, so the dot is
                                    // drawn in the note's ink colour.
                                    if (idea.threadUnread && !showThread) {
                                        Box(
                                            Modifier
                                                .align(Alignment.TopEnd)
                                                .size(7.dp)
                                                .clip(CircleShape)
                                                .background(PadTheme.colors.danger),
                                        )
                                    }
                                }
                            }
                            // Closing a note is unpinning it.
                            IconButton({ scope.launch { unpinIdeaFromMenu(pad, idea) } }) {
                                Icon(Icons.Filled.Close, "Unpin", Modifier.size(16.dp), tint = colors.muted)
                            }
                        }
                    }
                    if (showThread) {
                        IdeaThread(
                            pad,
                            idea.id,
                            Modifier.weight(1f).padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                            nested = true,
                        )
                    } else {
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                // Dragging a note's body drags the note's text out; the body scrolls.
                                .ideaDragSource(shareText(idea)) { _, _ -> }
                                .verticalScroll(rememberScrollState())
                                .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 14.dp),
                        ) {
                            // Link taps run on the same scope as closing and unpinning.
                            MarkdownView(idea.body, onToggleTask = { line -> scope.launch { toggleTaskLine(pad, idea, line) } })
                        }
                    }
                }
            }
        }
    }
}
