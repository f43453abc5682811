/*
 * Drives ReactionEditor in a Compose UI test with a fake preview player. The test splits a clip
 * with S, changes the layout of the right half, undoes with Ctrl+Z, jumps to a clip, exports and
 * leaves. Every change is saved through the callback, so the assertions read the last saved edit
 * and check that the player received the same cut.
 */
package app.cybetra.core.reaction

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import app.cybetra.ui.reaction.EditorFeeds
import app.cybetra.ui.reaction.EditorPreview
import app.cybetra.ui.reaction.ExportTarget
import app.cybetra.ui.reaction.ReactionEdit
import app.cybetra.ui.reaction.ReactionEditor
import app.cybetra.ui.reaction.rememberEditorState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)
class ReactionEditorTest {
    /**
     * Records the cut it was given and keeps a playhead that seekTo moves. The playback calls do
     * nothing.
     */
    private class Player : EditorPreview {
        var at = 0L
        var cut = Reaction(emptyList())
        override val ended = false
        override fun setCut(cut: Reaction, at: Long) { this.cut = cut }
        override fun setMix(mix: ReactionMix) {}
        override fun position() = at
        override fun seekTo(t: Long) { at = t }
        override fun play() {}
        override fun pause() {}
        override fun sleep() {}
    }

    @Test
    fun splitsRelaysOutUndoesExportsAndLeaves() = runComposeUiTest {
        // The playhead starts at 1500 ms, inside the first clip, so the split lands there.
        val player = Player().apply { at = 1500 }
        val saved = mutableListOf<ReactionEdit>()
        var exported: ReactionEdit? = null
        var stopped = false
        val initial = ReactionEdit(Reaction(listOf(Segment(0, 3000, Focus.Screen), Segment(5000, 6000, Focus.Me))))
        val feeds = EditorFeeds(16 / 9f, hasCamera = true, hasMic = true, hasSound = false, cameraInScreen = true, shape = CameraShape.Circle)
        // The export reports progress through busy, records the edit and returns the text shown
        // when it is done.
        val export = ExportTarget("Save here", "Somewhere", true) { edit, busy -> busy("Making…"); exported = edit; "Saved ✓" }
        setContent {
            val editor = rememberEditorState()
            // Plain Boxes fill the two preview slots.
            ReactionEditor(initial, { saved += it }, player, feeds, { Box(it) }, { Box(it) }, listOf(export), { stopped = true }, editor)
        }
        waitForIdle()
        // S splits the clip under the playhead, so 0–3000 becomes 0–1500 and 1500–3000.
        onRoot().performKeyInput { pressKey(Key.S) }
        waitForIdle()
        assertEquals(listOf(Segment(0, 1500, Focus.Screen), Segment(1500, 3000, Focus.Screen)), saved.last().cut.segments.take(2))
        // The right half is selected: give it another layout.
        onNodeWithText(Focus.Both.label).performClick()
        waitForIdle()
        assertEquals(Focus.Both, saved.last().cut.segments[1].focus)
        // The player holds the same cut that was saved.
        assertEquals(player.cut, saved.last().cut)
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        // Undo brings back the Screen layout.
        assertEquals(Focus.Screen, saved.last().cut.segments[1].focus)
        // Clip 3 is the 5000–6000 Me segment. It starts at 3000 ms on the joined timeline, because
        // clips 1 and 2 cover 0–3000.
        onNodeWithContentDescription("Clip 3: ${Focus.Me.label}").performClick()
        waitForIdle()
        assertTrue(player.at >= 3000)
        onNodeWithText("Save here").performClick()
        waitUntil { exported != null }
        onNodeWithText("Saved ✓").assertExists()
        assertEquals(saved.last(), exported)
        // Close asks first. Leave confirms and calls the stop callback.
        onNodeWithText("Close").performClick()
        onNodeWithText("Leave").performClick()
        waitForIdle()
        assertTrue(stopped)
    }
}
