/*
 * Builds the test audio for the notes tests: sine tones at amplitude 0.3, silence, and fixed-size
 * blocks, all at a given rate.
 */
package app.cybetra.core.notes

import kotlin.math.PI
import kotlin.math.sin

/** Test audio: a tone stands in for a voice. */
internal fun voice(seconds: Double, rate: Int = SPEECH_RATE, hz: Double = 220.0) =
    FloatArray((seconds * rate).toInt()) { (0.3 * sin(2 * PI * hz * it / rate)).toFloat() }

/**
 * Zero-filled samples.
 */
internal fun quiet(seconds: Double, rate: Int = SPEECH_RATE) = FloatArray((seconds * rate).toInt())

/** Two voiced stretches, at 0 s and 2.5 s, with silence between and after: 4.5 s in all. */
internal fun twoStretches(rate: Int = SPEECH_RATE) = voice(1.0, rate) + quiet(1.5, rate) + voice(1.0, rate) + quiet(1.0, rate)

/**
 * The last block holds the remainder, so it may be shorter. An empty array gives no blocks.
 */
internal fun FloatArray.blocks(size: Int) = (indices step size).map { copyOfRange(it, minOf(it + size, this.size)) }
