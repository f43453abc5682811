package app.cybetra.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Appearance
import app.cybetra.core.Area
import app.cybetra.core.Attachment
import app.cybetra.core.Pictures
import app.cybetra.ui.bubbleLook
import java.awt.Point
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File

/** The bubble's look, provided to the composables drawn inside it. */
private val LocalBubble = staticCompositionLocalOf { bubbleLook(Appearance(), true, 1f) }

// A press that moves past the touch slop drags the window; a press without that is a click.
private fun Modifier.dragOrClick(window: Window, onDragStart: () -> Point, onDragEnd: (Int, Int) -> Unit, onClick: () -> Unit): Modifier =
    pointerInput(window) {
        awaitEachGesture {
            val down = awaitFirstDown()
            // Null means the pointer went up or was cancelled before moving past the slop, so that
            // press counts as a click.
            val slop = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
            if (slop == null) {
                onClick()
                return@awaitEachGesture
            }
            // Dragging starts from the window's position at the moment the slop is passed, not at
            // the first press.
            val start = onDragStart()
            var x = start.x
            var y = start.y
            drag(slop.id) { change ->
                val delta = change.positionChange()
                // Each change is truncated to whole pixels before it is added, so fractional
                // movement is dropped.
                x += delta.x.toInt()
                y += delta.y.toInt()
                window.setLocation(x, y)
                change.consume()
            }
            // Reached whether the drag ended normally or was cancelled, with the last location
            // set.
            onDragEnd(x, y)
        }
    }

/** Formats seconds as minutes and seconds, e.g. "0:07". */
private fun clock(seconds: Double): String {
    // Fractions are dropped, so 67.9 seconds shows as "1:07".
    val total = seconds.toInt()
    return "%d:%02d".format(total / 60, total % 60)
}

@Composable
private fun RowScope.Choice(icon: String, caption: String, name: String, quiet: Boolean = false, onClick: () -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .alpha(if (quiet) 0.6f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = name },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No description of its own, because the column merges its children and names itself.
        Image(painterResource(icon), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(LocalBubble.current.ink))
        Text(caption, color = LocalBubble.current.ink.copy(alpha = 0.78f), fontSize = 10.sp, letterSpacing = (-0.1).sp, softWrap = false, maxLines = 1, modifier = Modifier.padding(top = 4.dp))
    }
}

// A rounded, clickable label on the bubble's box colour.
@Composable
private fun Pill(label: String, onClick: () -> Unit) {
    val bubble = LocalBubble.current
    Text(label, color = bubble.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier
        .padding(end = 4.dp)
        .clip(RoundedCornerShape(20.dp))
        .background(bubble.box)
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 9.dp))
}

private fun shotsOf(shots: List<Attachment>, whole: Attachment, area: Area, picture: BufferedImage): List<Attachment> {
    if (area.isWhole) return shots                                              // the whole picture stays as it is
    // The cropped copy is built first, so the uncropped file is deleted only once there is a
    // replacement.
    val built = BubbleScreenshot.keep(picture, area) ?: return shots           // no part was kept: the shots stay as they are
    // A failed delete is ignored, and the shots are still updated.
    runCatching { File(whole.path).delete() }                                   // the uncropped picture is no longer referenced
    return Pictures.replace(shots, whole, built)
}
