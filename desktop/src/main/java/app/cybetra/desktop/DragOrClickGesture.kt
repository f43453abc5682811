package app.cybetra.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import java.awt.MouseInfo
import java.awt.Point
import java.awt.Window

import kotlin.math.abs

/**
 * Tells a click from a drag on the bubble window by watching the OS pointer.
 *
 * Once the pointer has moved more than 6 px from where it was pressed, [onDragStart]
 * supplies the window's start position and the window follows the pointer until release,
 * after which [onDragEnd] receives the window's new position. A press without such a
 * move is reported through [onClick].
 */
internal suspend fun AwaitPointerEventScope.dragOrClickGesture(
    window: Window,
    onDragStart: () -> Point,
    onDragEnd: (Int, Int) -> Unit,
    onClick: () -> Unit,
) {
    awaitFirstDown(requireUnconsumed = false)
    // Uses screen coordinates from the OS, because the window moves under the pointer during a
    // drag. If there is no pointer info, it reports neither a click nor a drag.
    val from = MouseInfo.getPointerInfo()?.location ?: return
    var start = window.location
    var dragging = false
    do {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        if (change == null || !change.pressed) break
        val now = MouseInfo.getPointerInfo()?.location ?: continue
        // The distance is |dx| + |dy|, so 4 px across and 3 px down (7) starts a drag.
        if (!dragging && abs(now.x - from.x) + abs(now.y - from.y) > 6) {
            dragging = true
            start = onDragStart()
        }
        if (dragging) {
            window.setLocation(start.x + now.x - from.x, start.y + now.y - from.y)
            // Consumed so other handlers don't treat drag moves as their own input.
            change.consume()
        }
    } while (true)
    if (dragging) onDragEnd(window.x, window.y) else onClick()
}
