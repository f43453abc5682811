/*
 * A small state machine fed raw key events. count tracks taps in the current run, downAt the
 * pending press, lastUpAt the last release and lastName the key the run is on. Calls are
 * synchronized, so events from different threads don't interleave.
 */
package app.cybetra.core

/**
 * Counts quick taps of one key and fires on the [threshold]th in a row (e.g. Ctrl ×4).
 *
 * Fed every key press and release ([onKey]); a tap is a press and release of the tap key
 * with no more than [maxHoldMs] between them, and taps count as "in a row" while the gap from
 * one release to the next press stays within [maxGapMs]. Any other key, a slow gap or a held
 * tap key starts the count over, so ordinary Ctrl shortcuts never add up to a trigger.
 */
class TapTrigger(
    private val threshold: Int,
    private val maxGapMs: Long = 500,
    private val maxHoldMs: Long = 350,
) {
    init {
        require(threshold >= 1) { "threshold must be at least 1" }
    }

    private var count = 0
    private var downAt = -1L
    private var lastUpAt = -1L
    private var lastName: String? = null

    /**
     * One key event: [name] tells keys apart (keys sharing a name count as one), [isTap] says
     * whether it is the tap key, [down] press or release, [timeMs] the event's time.
     * Returns true when this event completes the run; the count then starts over.
     */
    @Synchronized
    fun onKey(name: String, isTap: Boolean, down: Boolean, timeMs: Long): Boolean {
        // A non-tap key breaks the run and is ignored; a tap key with another name breaks the run,
        // then starts its own.
        if (!isTap || (lastName != null && name != lastName)) {
            reset()
            if (!isTap) return false
        }
        lastName = name
        if (down) {
            // Auto-repeat sends more presses while the key is held: only the first one counts.
            if (downAt >= 0) return false
            // The gap runs from the last release to this press; over maxGapMs, this press begins a
            // new run.
            if (count > 0 && timeMs - lastUpAt > maxGapMs) count = 0
            downAt = timeMs
            return false
        }
        // A release with no press seen (the run was broken meanwhile) is no tap.
        if (downAt < 0) return false
        val held = timeMs - downAt
        downAt = -1
        if (held > maxHoldMs) {
            count = 0
            return false
        }
        lastUpAt = timeMs
        // Example with threshold 4: after four quick taps, the fourth release makes count 4 and
        // returns true.
        if (++count < threshold) return false
        count = 0
        return true
    }

    private fun reset() {
        count = 0
        downAt = -1
        lastName = null
    }
}
