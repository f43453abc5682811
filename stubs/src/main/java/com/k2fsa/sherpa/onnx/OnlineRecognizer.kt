// Stand-in for the sherpa-onnx Java API (package com.k2fsa.sherpa.onnx), which no registry serves.
// The streaming recognizer: it reports each voiced stretch of the current utterance as "(speech)"
// (see Voice.kt) and ends utterances by the endpoint rules it is configured with.
package com.k2fsa.sherpa.onnx

class OnlineRecognizerResult(val text: String)

class OnlineStream internal constructor() {
    internal val pending = Pending()
    internal var voice = Voice()
    internal var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = pending.add(samples, sampleRate)
    fun inputFinished() { finished = true }
    fun release() {}
}

class OnlineRecognizer(private val config: OnlineRecognizerConfig) {
    init {
        val model = config.onlineModelConfig
        requireFiles(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens)
    }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean =
        stream.pending.size >= stream.pending.frame || (stream.finished && stream.pending.size > 0)

    fun decode(stream: OnlineStream) = stream.pending.drain(stream.voice, stream.finished)

    /**
     * The text is "(speech)" for each voiced stretch, not the transcript sherpa-onnx decodes.
     */
    fun getResult(stream: OnlineStream) = OnlineRecognizerResult(stream.voice.text)

    /** True when any rule holds: speech heard (if it asks for it), trailing silence and length reached. */
    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val v = stream.voice
        if (v.frames == 0) return false
        val e = config.endpointConfig
        return listOf(e.rule1, e.rule2, e.rule3).any { r ->
            (!r.mustContainNonSilence || v.stretches > 0) &&
                v.trailingSeconds >= r.minTrailingSilence - 1e-4f &&
                v.seconds >= r.minUtteranceLength - 1e-4f
        }
    }

    /** Starts the next utterance on the same stream; audio not yet decoded stays. */
    fun reset(stream: OnlineStream) { stream.voice = Voice() }

    fun release() {}
}

class OnlinePunctuation(config: OnlinePunctuationConfig) {
    init { requireFiles(config.model.cnnBilstm, config.model.bpeVocab) }

    /** A capital at the start and a full stop at the end, unless the text already ends in one. */
    fun addPunctuation(text: String): String {
        // Unlike the sherpa-onnx model, which places commas and stops inside the text, this only
        // capitalizes the text and ends it.
        val t = text.trim()
        if (t.isEmpty()) return t
        val capital = t.replaceFirstChar { it.uppercase() }
        return if (capital.last() in ".?!") capital else "$capital."
    }

    fun release() {}
}
