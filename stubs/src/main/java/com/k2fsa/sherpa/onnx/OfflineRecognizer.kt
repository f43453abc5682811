// Stand-in for the sherpa-onnx Java API (package com.k2fsa.sherpa.onnx), which no registry serves.
// The offline (Whisper) recognizer: decoding a stream reports each voiced stretch of all the
// audio it was given as "(speech)" (see Voice.kt).
package com.k2fsa.sherpa.onnx

class OfflineRecognizerResult(val text: String)

class OfflineStream internal constructor() {
    internal val pending = Pending()
    internal val voice = Voice()

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = pending.add(samples, sampleRate)
    fun release() {}
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        val model = config.offlineModelConfig
        requireFiles(model.whisper.encoder, model.whisper.decoder, model.tokens)
    }

    fun createStream() = OfflineStream()
    fun decode(stream: OfflineStream) = stream.pending.drain(stream.voice, all = true)
    /**
     * Gives "(speech)" for each voiced stretch, where sherpa-onnx's Whisper model returns the
     * transcribed words.
     */
    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.voice.text)
    fun release() {}
}
