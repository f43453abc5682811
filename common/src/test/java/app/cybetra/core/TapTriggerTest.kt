/*
 * Checks TapTrigger, which fires on the release that completes a run of n quick taps of the tap
 * key, then counts from zero again. onKey gets a key id, a flag set for the tap key, down or up,
 * and a time in ms. It returns true only on the firing release. Another key, a long gap, or a key
 * held too long breaks the run.
 */
package app.cybetra.core

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class TapTriggerTest {
    /** Feeds quick taps of the tap key from [start], 100 ms apart; returns the releases that fired. */
    private fun TapTrigger.taps(n: Int, start: Long = 0): List<Boolean> = (0 until n).map { i ->
        val t = start + i * 100L
        // A key-down never fires; the list records each release, 40 ms after its press.
        assertFalse(onKey("tap", true, true, t))
        onKey("tap", true, false, t + 40)
    }

    @Test
    fun firesOnTheNthQuickTapThenStartsOver() {
        val trigger = TapTrigger(4)
        assertEquals(listOf(false, false, false, true), trigger.taps(4))
        assertEquals(listOf(false, false, false, true), trigger.taps(4, start = 1_000))
    }

    @Test
    fun anotherKeyASlowGapOrAHeldKeyBreaksTheRun() {
        val other = TapTrigger(3)
        other.taps(2)
        assertFalse(other.onKey("31", false, true, 250))        // e.g. Ctrl+S
        assertEquals(listOf(false, false, true), other.taps(3, start = 300))

        val slow = TapTrigger(3)
        slow.taps(2)
        // Starting 2,000 ms later, long after the first two taps, the run restarts, so three more
        // are needed.
        assertEquals(listOf(false, false, true), slow.taps(3, start = 2_000))

        val held = TapTrigger(2)
        held.taps(1)
        assertFalse(held.onKey("tap", true, true, 200))
        assertFalse(held.onKey("tap", true, true, 400))           // auto-repeat while held
        // This release comes 700 ms after its press, so it is no tap and the earlier tap is
        // dropped: two fresh taps are needed.
        assertFalse(held.onKey("tap", true, false, 900))          // held too long: no tap
        assertEquals(listOf(false, true), held.taps(2, start = 1_000))
    }

    @Test
    fun aChordPressedDuringATapCancelsIt() {
        val trigger = TapTrigger(2)
        trigger.taps(1)
        assertFalse(trigger.onKey("tap", true, true, 200))
        assertFalse(trigger.onKey("46", false, true, 220))        // Ctrl+C
        assertFalse(trigger.onKey("46", false, false, 230))
        assertFalse(trigger.onKey("tap", true, false, 240))
        // The chord voids the pending tap, so the trigger fires only on the second of the next two
        // taps.
        assertTrue(trigger.taps(2, start = 300).last())
    }
}
