/*
 * Shows a screenshot across the whole window for picking an area. A pointer gesture on the shown
 * picture records where the press began and where the pointer is now; the canvas draws the
 * rectangle between them while a drag is under way. When the drag ends after moving at least 8
 * pixels, the two points go to onPick as fractions of the picture's size. The buttons keep the
 * whole picture or cancel, and Escape cancels too.
 */
package app.cybetra.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.cybetra.core.Area

/**
 * The whole screenshot [bitmap], on which a dragged rectangle is picked ([onPick] with the area as
 * fractions of the picture). The whole picture may be kept instead; Escape or Cancel calls [onCancel].
 */
@Composable
fun AreaPicker(bitmap: ImageBitmap, onPick: (Area) -> Unit, onCancel: () -> Unit) {
    // from is null when no drag is under way; it both hides the rectangle and holds the press
    // point.
    var from by remember { mutableStateOf<Offset?>(null) }
    var to by remember { mutableStateOf(Offset.Zero) }
    val focus = remember { FocusRequester() }
    // Focus is asked for so Escape reaches the key handler; a failure to take it is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { e ->
                (e.type == KeyEventType.KeyDown && e.key == Key.Escape).also { if (it) onCancel() }
            }
            .focusRequester(focus).focusable(),
    ) {
        // Same aspect ratio as the bitmap, so FillBounds doesn't stretch the picture and a
        // position divides straight into a fraction; a height of 0 is treated as 1.
        Box(
            Modifier.align(Alignment.Center).aspectRatio(bitmap.width / bitmap.height.coerceAtLeast(1).toFloat())
                .pointerInput(bitmap) {
                    awaitEachGesture {
                        // From where the button went down, not from where the drag was noticed.
                        val down = awaitFirstDown()
                        val start = down.position
                        from = start
                        to = start
                        // Each move is consumed so nothing underneath acts on the same drag.
                        drag(down.id) { to = it.position; it.consume() }
                        // Cleared before the check, so the rectangle disappears whether or not the
                        // pick counts.
                        from = null
                        // A drag of a few pixels is a slip, not a choice. [size] is the shown picture's.
                        if (size.width > 0 && size.height > 0 && (to - start).getDistance() >= 8f) {
                            // Points stay in drag order; on a 400×300 picture a drag from (100,
                            // 60) to (300, 240) gives 0.25, 0.2, 0.75, 0.8.
                            onPick(Area(start.x / size.width, start.y / size.height, to.x / size.width, to.y / size.height))
                        }
                    }
                },
        ) {
            Image(bitmap, "Screenshot", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            Canvas(Modifier.fillMaxSize()) {
                val start = from ?: return@Canvas
                // Sorted so a drag in any direction draws a rectangle of positive size.
                val r = Rect(start, to).let { Rect(minOf(it.left, it.right), minOf(it.top, it.bottom), maxOf(it.left, it.right), maxOf(it.top, it.bottom)) }
                // A faint fill first, then a 2-pixel outline on top of it.
                drawRect(Color.White.copy(alpha = 0.18f), r.topLeft, r.size)
                drawRect(Color.White, r.topLeft, r.size, style = Stroke(2f))
            }
        }
        Row(Modifier.align(Alignment.TopCenter).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ onPick(Area.Whole) }) { Text("Keep the whole picture") }
            OutlinedButton(onCancel) { Text("Cancel", color = Color.White) }
        }
    }
}
