/*
 * Models a recording's cut and builds it live. ReactionTimeline takes layout changes, pauses and
 * resumes stamped in capture time, and closes a segment each time one of them ends it. finish
 * pauses and hands the segments to Reaction, which lays them back to back as clips in edited time
 * and maps an edited time back to a segment and its capture time. The timeline's methods are
 * synchronized, so stamps from several threads never interleave halfway through a change.
 */
package app.cybetra.core.reaction

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** A stretch of the recording, [start] to [end] in capture time (ms), shown in [focus]. */
@Serializable
data class Segment(val start: Long, val end: Long, val focus: Focus) {
    val length: Long get() = end - start
}

/** Where segment [index] lies in the edited video: [from] to [to] (ms). */
data class Clip(val index: Int, val from: Long, val to: Long)

/** The cut: the segments played one after another. Edited time runs over them back to back. */
@Serializable
data class Reaction(val segments: List<Segment>) {
    @Transient
    val clips: List<Clip> = run {
        // Each clip starts where the previous one ended: segments 0–500 and 800–1000 give clips
        // 0–500 and 500–700.
        var from = 0L
        segments.mapIndexed { i, s -> Clip(i, from, from + s.length).also { from = it.to } }
    }

    /**
     * The last clip's end, or 0 when there are no segments.
     */
    @Transient
    val length: Long = clips.lastOrNull()?.to ?: 0L

    /**
     * Decided by total length alone, so a cut whose segments all have no length counts as empty
     * too.
     */
    fun isEmpty(): Boolean = length <= 0L

    /** The segment playing at edited time [t] and the capture time it shows there; null outside the cut. */
    fun at(t: Long): Pair<Segment, Long>? =
        clips.firstOrNull { t >= it.from && t < it.to }?.let { segments[it.index] to segments[it.index].start + t - it.from }
}

/** How loud the voice (the mic) and the sound (what the computer played) go into the video. */
@Serializable
data class ReactionMix(val voice: Float = 1f, val sound: Float = 1f)

/**
 * The layout changes of a recording as they happen, stamped in capture time (ms from the start).
 * Paused time is left out of the cut: a pause ends the running segment and a resume starts the next.
 */
class ReactionTimeline(opener: Focus = Focus.Screen) {
    private val segments = mutableListOf<Segment>()
    private var focus = opener
    /**
     * Capture time at which the running segment began; close and resume move it forward.
     */
    private var since = 0L
    /**
     * When the current pause began, and the sum of all pauses already over; recorded subtracts
     * both.
     */
    private var pausedAt = 0L
    private var pausedFor = 0L

    var paused = false
        private set

    @Synchronized
    fun setFocus(next: Focus, now: Long) {
        // The same layout again changes nothing, so the running segment isn't split in two.
        if (next == focus) return
        // While paused nothing runs: the new layout starts with the resume.
        if (!paused) close(now)
        focus = next
    }

    @Synchronized
    fun pause(now: Long) {
        if (paused) return
        // The running segment is closed before paused is set, so close still sees the layout that
        // ran.
        close(now)
        paused = true
        pausedAt = now
    }

    @Synchronized
    fun resume(now: Long) {
        if (!paused) return
        paused = false
        // Example: paused at 4000 and resumed at 6000 adds 2000, so recorded(7000) gives 5000 when
        // no earlier pauses were counted.
        pausedFor += now - pausedAt
        // The next segment starts at the resume, which keeps the paused gap out of the cut.
        since = now
    }

    /** How much of the recording will be in the cut by [now]: the time so far less the pauses. */
    @Synchronized
    fun recorded(now: Long): Long = (if (paused) pausedAt else now) - pausedFor

    /** Ends the recording at [now] and hands back the cut. */
    @Synchronized
    fun finish(now: Long): Reaction {
        // A timeline that is already paused closes nothing more here, since its pause already
        // ended the last segment.
        pause(now)
        return Reaction(segments.toList())
    }

    private fun close(now: Long) {
        // Only elapsed time makes a segment; with now at or before since nothing is recorded,
        // though since still moves to now.
        if (now > since) {
            // Example: layout Screen, paused at 3000 and resumed at 3000; the segment 0–3000 ends
            // at since with the same layout, so closing at 5000 makes it 0–5000.
            val last = segments.lastOrNull()
            // A pause of no length leaves the same layout running on: one segment, not two.
            if (last != null && last.end == since && last.focus == focus) segments[segments.lastIndex] = last.copy(end = now)
            else segments += Segment(since, now, focus)
        }
        since = now
    }
}

/** The idea a saved reaction becomes: a headline with the date, then what was said. */
fun reactionMarkdown(label: String, transcript: String?): String =
    "# Reaction · $label" + (transcript?.trim()?.takeIf { it.isNotEmpty() }?.let { "\n\n$it" } ?: "")
