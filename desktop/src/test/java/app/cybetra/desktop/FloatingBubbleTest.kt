/*
 * Calls the bubble's top-level toggle and takeScreenshot functions directly, with snapshot states
 * standing in for the window's open panel, choice, message, resting point, size and frame. No real
 * window exists, so frame stays null and only the state changes are checked.
 */
package app.cybetra.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import app.cybetra.core.Attachment
import app.cybetra.core.MediaKind
import java.awt.Point
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FloatingBubbleTest {
    private val open = mutableStateOf(true)
    private val choosing = mutableStateOf(true)
    private val said = mutableStateOf<String?>("Nothing was heard, so nothing was saved.")
    /**
     * The resting point is in pixels; the fold test expects the same numbers back as a dp
     * position.
     */
    private val rest = mutableStateOf(Point(1836, 360))
    /**
     * Starts unfolded at a 320 by 444 panel size.
     */
    private val state = WindowState(position = WindowPosition(1580.dp, 360.dp), size = DpSize(320.dp, 444.dp))
    private val frame = mutableStateOf<Window?>(null)

    @Test
    fun foldingLeavesOnlyTheBubbleAtItsRestingSpot() {
        // An empty list of shots with no frame; folding must clear the choice and the message and
        // leave a 64 by 64 bubble.
        toggle(open, choosing, said, rest, state, frame, mutableStateOf(emptyList()))
        assertFalse(open.value)
        assertFalse(choosing.value)
        assertNull(said.value)
        assertEquals(WindowPosition(1836.dp, 360.dp), state.position)
        assertEquals(DpSize(64.dp, 64.dp), state.size)
    }

    @Test
    fun aSixteenthScreenshotIsRefusedWithTheReason() {
        // Fifteen pictures is the most one idea holds, so the next screenshot is refused.
        val full = (1..15).map { Attachment(MediaKind.Image, "/tmp/shot-$it.jpg", "image/jpeg") }
        val shots = mutableStateOf(full)
        val shooting = mutableStateOf(false)
        said.value = null
        // The refusal is set before this call returns, since the message is checked right after
        // it.
        takeScreenshot(CoroutineScope(Job()), shots, said, open, choosing, rest, state, frame, shooting)
        assertEquals(full, shots.value)
        assertTrue(open.value, "the panel stays as it was")
        assertFalse(shooting.value, "the bubble is not hidden")
        assertEquals("That's 15 pictures, the most one idea holds. Capture them first.", said.value)
    }
}
