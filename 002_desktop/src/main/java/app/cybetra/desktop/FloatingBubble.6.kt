package app.cybetra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.res.painterResource
import app.cybetra.core.Appearance
import app.cybetra.core.Attachment
import app.cybetra.core.Pad
import app.cybetra.core.notes.Dictation
import app.cybetra.core.notes.DictationState
import app.cybetra.core.notes.NoteSession
import app.cybetra.core.notes.Notes
import app.cybetra.core.notes.NotesState
import app.cybetra.desktop.reaction.DesktopReaction
import app.cybetra.ui.bubbleLook
import java.awt.Point
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The bubble's look. */
val LocalBubble = staticCompositionLocalOf { bubbleLook(Appearance(), true, 1f) }

@Composable
private fun FloatingBubbleContent(
  listening: Boolean,
  thisWindow: FrameWindowScope,
  state: WindowState,
  session: State<NoteSession?>,
  notes: Notes,
  pad: Pad,
  openIdea: (String) -> Unit,
  open: MutableState<Boolean>,
  choosing: MutableState<Boolean>,
  said: MutableState<String?>,
  rest: MutableState<Point>,
  frame: MutableState<Boolean>,
  shots: MutableState<List<Attachment>>,
  heard: NotesState?,
  saved: MutableState<String?>,
  scope: CoroutineScope,
  openPad: () -> Unit,
  shooting: MutableState<Boolean>,
  thisFloatingBubbleWindow: ApplicationScope,
  speaking: Dictation,
  picking: MutableState<Attachment?>,
  draft: MutableState<String>,
  spoken: DictationState?,
  spokenAfter: MutableState<Boolean>,
) {
  Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.spacedBy(GAP),
    horizontalAlignment = Alignment.End,
  ) {
    // The bubble: the live colour and a clock while listening, otherwise white.
    Box(
      Modifier.padding(4.dp)
        .size(56.dp)
        .clip(CircleShape)
        .background(if (listening) LocalBubble.current.live else Color.White)
        // A drag moves the bubble; a click without a drag stops listening or
        // toggles the box.
        .dragOrClick(
          thisWindow.window,
          remember(state) {
            {
              // When the box is open, a drag first folds it back to the bubble, and only then is
              // the start point read from rest.
              if (open.value) toggle(open, choosing, said, rest, state, frame, shots)
              // The start point is a copy, so the drag callback can replace rest without changing
              // the point already handed out.
              Point(rest.value)
            }
          },
          remember { { x: Int, y: Int -> rest.value = Point(x, y) } },
          remember(listening, session, state) {
            {
              // A click while listening only stops the session and never opens the box; with no
              // session it does nothing.
              if (listening) session.value?.stop()
              else toggle(open, choosing, said, rest, state, frame, shots)
            }
          },
        )
        .semantics {
          contentDescription = when {
            listening -> "Stop taking notes"
            open.value -> "Close"
            else -> "Open the bubble"
          }
        },
      contentAlignment = Alignment.Center,
    ) {
      // The clock while listening, the close mark when open, the logo otherwise.
      when {
        // While listening but before any notes state exists, the bubble shows the close mark or
        // the logo instead of a clock.
        listening && heard != null -> Text(
          clock(heard.position),
          color = Color.White,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
        )
        open.value -> Image(
          painter = painterResource("bubble-close.svg"),
          contentDescription = null,
          modifier = Modifier.size(26.dp),
        )
        else -> Image(
          painter = painterResource("cybetra-logo.svg"),
          contentDescription = null,
          modifier = Modifier.size(42.dp),
        )
      }
    }
    // The box opens below the bubble, aligned to its right edge.
    if (open.value) {
      // Focus the field when the box opens.
      val boxFocus = remember { FocusRequester() }
      // Keyed on Unit, this runs once each time the box enters composition, not on every
      // recomposition.
      LaunchedEffect(Unit) {
        // The window is focused before the field, so typed keys reach the field rather than
        // staying in another window.
        thisWindow.window.requestFocus()
        boxFocus.requestFocus()
      }
      // The branch order sets priority: a message beats the notes chooser, which beats the capture
      // confirmation, which beats the box.
      val sent = saved.value
      val after = said.value
      when {
        // A message from the last action, until it is dismissed.
        after != null -> {
          // After a short beat, fold back to the bubble on its own.
          LaunchedEffect(after) {
            // Keyed on the message, a new message restarts the 3 second wait. Dismissing it
            // earlier removes this effect and cancels the pending fold.
            delay(3_000)
            toggle(open, choosing, said, rest, state, frame, shots)
          }
          Pill(after) {
            // The message is cleared before folding so that reopening shows the box, not the old
            // message.
            said.value = null
            toggle(open, choosing, said, rest, state, frame, shots)
          }
        }
        // Choosing which notes to take.
        choosing.value -> NotesChoicesPanel(notes) {
          // The chosen option arrives as it and is passed last.
          startNotes(pad, notes, choosing, open, said, rest, state, frame, shots, it)
        }
        sent != null -> {
          // Confirm the capture briefly, then fold back.
          LaunchedEffect(sent) {
            // The capture confirmation shows for 1.8 seconds, shorter than the 3 second message.
            delay(1_800)
            saved.value = null
            toggle(open, choosing, said, rest, state, frame, shots)
          }
          Pill("Captured ✓  Open") {
            saved.value = null
            // Uses the captured sent value, because saved was cleared on the line above.
            choose(open, choosing, said, rest, state, frame, shots) { openIdea(sent) }
          }
        }
        else -> Column(
          Modifier.padding(end = 4.dp)
            .width(300.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(LocalBubble.current.box)
            .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 14.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.End,
        ) {
          // The menu of actions.
          val barOption = DOCK_HEIGHT
          Row(
            Modifier.fillMaxWidth().height(barOption),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
          ) {
            // Only switches to the chooser; the box stays open and the chooser replaces it by
            // branch priority.
            Choice("bubble-notes.svg", "Notes", "Take notes") { choosing.value = true }
            // Shots taken here wait in the strip below.
            Choice("bubble-screenshot.svg", "Screenshot", "Take a screenshot") { takeScreenshot(scope, shots, said, open, choosing, rest, state, frame, shooting) }
            Choice("bubble-reaction.svg", "Reaction", "Record a reaction") { choose(open, choosing, said, rest, state, frame, shots) { DesktopReaction.open() } }
            Choice("bubble-open.svg", "Open app", "Open Cybetra") { choose(open, choosing, said, rest, state, frame, shots) { openPad() } }
            Choice("bubble-off.svg", "Turn off", "Turn off the bubble", true) { choose(open, choosing, said, rest, state, frame, shots) { DesktopBubble.set(false) } }
          }
          Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).height(1.dp).background(LocalBubble.current.line))
          // The draft field, with any shots above it.
          Column(Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            if (shots.value.isNotEmpty()) {
              // A tap on a shot picks it; the trailing lambda removes it.
              ShotStrip(shots.value, { picking.value = it }) { removeShot(thisFloatingBubbleWindow, shots, it) }
            }
          BasicTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.fillMaxWidth()
              .heightIn(min = 52.dp, max = FIELD_MAX)
              .focusRequester(boxFocus)
              // Enter captures, Shift+Enter breaks the line, Escape folds the box.
              .onPreviewKeyEvent { event ->
                when {
                  // Only key-down is handled. The matching key-up then passes through, so one
                  // Enter press captures once.
                  event.type != KeyEventType.KeyDown -> false
                  // Shift+Enter falls through to false, so the field inserts the line break
                  // itself.
                  event.key == Key.Enter && !event.isShiftPressed -> {
                    save(speaking, scope, notes, draft, shots, pad, saved)
                    true
                  }
                  // Escape folds the box without saving; the draft and the shots are left as they
                  // are.
                  event.key == Key.Escape -> {
                    toggle(open, choosing, said, rest, state, frame, shots)
                    true
                  }
                  else -> false
                }
              },
            textStyle = TextStyle(color = LocalBubble.current.ink, fontSize = 15.sp),
            cursorBrush = SolidColor(LocalBubble.current.ink),
            decorationBox = { field ->
              Box {
                // The hint only shows over an empty draft. While dictation is active, "Listening…"
                // wins over the shot hint.
                if (draft.value.isEmpty()) {
                  Text(
                    when {
                      spoken?.active == true -> "Listening…"
                      shots.value.isNotEmpty() -> "Add a note"
                      else -> "Type or speak"
                    },
                    color = LocalBubble.current.ink.copy(alpha = 0.5f),
                    fontSize = 15.sp,
                  )
                }
                field()
              }
            },
          )
          // The mic on the left, Capture on the right.
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            val listeningLive = spoken?.active == true
            // With no dictation state, level is 0 and the mic stays at scale 1. At level 1 it
            // draws at 1.25×, so 34 dp looks like 42.5 dp without moving its neighbours.
            val level = spoken?.level ?: 0f
            Box(
              Modifier.size(34.dp)
                .scale(1f + level * 0.25f) // swells with the voice level
                .clip(CircleShape)
                .background(if (listeningLive) LocalBubble.current.live else LocalBubble.current.raised)
                .clickable { toggleSpeaking(speaking, notes, draft, spokenAfter) }
                .semantics { contentDescription = if (listeningLive) "Stop dictation" else "Dictate" },
              contentAlignment = Alignment.Center,
            ) {
              Image(
                painter = painterResource("bubble-mic.svg"),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(if (listeningLive) Color.White else LocalBubble.current.ink),
              )
            }
            // The weighted spacer takes the free width, pushing Capture to the right edge.
            Spacer(Modifier.weight(1f))
            // Capture files the draft and the shots as one note.
            Text(
              "Capture",
              Modifier.clip(shape = RoundedCornerShape(16.dp)).background(LocalBubble.current.accent).clickable { save(speaking, scope, notes, draft, shots, pad, saved) }.padding(horizontal = 16.dp, vertical = 7.dp),
              color = LocalBubble.current.onAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
          }
          }
        }
      }
    }
  }
}

/**
 * The height of the row of actions.
 */
private val DOCK_HEIGHT = 52.dp
/**
 * An effectively unbounded cap, so the field keeps growing with its text above the 52 dp minimum.
 */
private val FIELD_MAX = Float.MAX_VALUE.dp
private val GAP = 8.dp
