// Stand-in for the sherpa-onnx Java API (package com.k2fsa.sherpa.onnx), which no registry serves.
// No speech model can be had here, so recognition is replaced by finding where voice is: the
// loudness of each 10 ms frame over time. Each voiced stretch is reported as the text "(speech)".
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.sqrt

/** Follows one utterance frame by frame: how long it is, its voiced stretches, its trailing silence. */
internal class Voice {
    var frames = 0; private set
    var trailing = 0; private set
    var stretches = 0; private set
    private var run = 0
    private var counted = false

    val seconds get() = frames * FRAME_SECONDS
    val trailingSeconds get() = trailing * FRAME_SECONDS
    val text get() = List(stretches) { "(speech)" }.joinToString(" ")

    /**
     * Where sherpa-onnx runs the acoustic model over the features, this only checks whether a
     * frame's RMS loudness exceeds LEVEL, so any loud noise counts as speech.
     */
    fun frame(samples: FloatArray, from: Int, to: Int) {
        var sum = 0.0
        for (i in from until to) sum += samples[i] * samples[i]
        val voiced = to > from && sqrt(sum / (to - from)) > LEVEL
        frames++
        if (voiced) {
            trailing = 0
            run++
            // A click is not speech: a stretch counts once it has lasted MIN_RUN frames.
            if (!counted && run >= MIN_RUN) {
                counted = true
                stretches++
            }
        } else if (++trailing > BRIDGE) {
            // Gaps shorter than BRIDGE (between syllables) stay inside one stretch.
            run = 0
            counted = false
        }
    }

    companion object {
        const val FRAME_SECONDS = 0.01f
        const val LEVEL = 0.01 // RMS, about -40 dBFS
        const val MIN_RUN = 5
        const val BRIDGE = 30
    }
}

/** Audio handed to a stream and not yet looked at. */
internal class Pending {
    var rate = 16000
    private var buf = FloatArray(0)
    var size = 0; private set

    fun add(samples: FloatArray, sampleRate: Int) {
        rate = sampleRate
        if (size + samples.size > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + samples.size))
        samples.copyInto(buf, size)
        size += samples.size
    }

    val frame get() = rate / 100

    /** Hands whole frames (and, when [all], the last part frame) to [voice]. */
    fun drain(voice: Voice, all: Boolean) {
        var at = 0
        while (size - at >= frame || (all && size > at)) {
            val end = minOf(at + frame, size)
            voice.frame(buf, at, end)
            at = end
        }
        buf.copyInto(buf, 0, at, size)
        size -= at
    }
}

/** The real library fails when a model file is missing, so the stand-in does too. */
internal fun requireFiles(vararg paths: String) = paths.forEach {
    require(File(it).isFile) { "sherpa-onnx: no model file at '$it'" }
}
