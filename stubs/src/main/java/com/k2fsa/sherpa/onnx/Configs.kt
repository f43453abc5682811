// Stand-in for the sherpa-onnx Java API (package com.k2fsa.sherpa.onnx), which no registry serves.
// Only the configuration members Cybetra calls, written from its callers: each config is built
// with builder().setX(..).build() and read by the stand-in recognizers in this package.
package com.k2fsa.sherpa.onnx

class FeatureConfig private constructor() {
    var sampleRate = 16000; private set
    var featureDim = 80; private set

    class Builder {
        /**
         * Each Builder writes straight into the one config object it creates, so build() returns
         * that same object, and a setter called on the builder after build() still changes the
         * config already handed out; the sherpa-onnx Java builders instead keep their own values
         * and build() makes a new config from them. The other Builder classes in this stub work
         * the same way.
         */
        private val c = FeatureConfig()
        fun setSampleRate(v: Int) = apply { c.sampleRate = v }
        fun setFeatureDim(v: Int) = apply { c.featureDim = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class OnlineTransducerModelConfig private constructor() {
    var encoder = ""; private set
    var decoder = ""; private set
    var joiner = ""; private set

    class Builder {
        private val c = OnlineTransducerModelConfig()
        fun setEncoder(v: String) = apply { c.encoder = v }
        fun setDecoder(v: String) = apply { c.decoder = v }
        fun setJoiner(v: String) = apply { c.joiner = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class OnlineModelConfig private constructor() {
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig.builder().build(); private set
    var tokens = ""; private set
    var numThreads = 1; private set
    var debug = false; private set

    class Builder {
        private val c = OnlineModelConfig()
        fun setTransducer(v: OnlineTransducerModelConfig) = apply { c.transducer = v }
        fun setTokens(v: String) = apply { c.tokens = v }
        fun setNumThreads(v: Int) = apply { c.numThreads = v }
        fun setDebug(v: Boolean) = apply { c.debug = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

/** One way an utterance can end; all three of its conditions must hold. */
class EndpointRule private constructor() {
    var mustContainNonSilence = true; private set
    var minTrailingSilence = 0f; private set
    var minUtteranceLength = 0f; private set

    class Builder {
        private val c = EndpointRule()
        fun setMustContainNonSilence(v: Boolean) = apply { c.mustContainNonSilence = v }
        fun setMinTrailingSilence(v: Float) = apply { c.minTrailingSilence = v }
        fun setMinUtteranceLength(v: Float) = apply { c.minUtteranceLength = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class EndpointConfig private constructor() {
    // Defaults: long silence alone, a shorter pause after speech, or a long utterance.
    var rule1: EndpointRule = rule(false, 2.4f, 0f); private set
    var rule2: EndpointRule = rule(true, 1.2f, 0f); private set
    var rule3: EndpointRule = rule(false, 0f, 20f); private set

    class Builder {
        private val c = EndpointConfig()
        fun setRule1(v: EndpointRule) = apply { c.rule1 = v }
        fun setRule2(v: EndpointRule) = apply { c.rule2 = v }
        fun setRule3(v: EndpointRule) = apply { c.rule3 = v }
        fun build() = c
    }

    companion object {
        @JvmStatic fun builder() = Builder()
        private fun rule(nonSilence: Boolean, silence: Float, length: Float) = EndpointRule.builder()
            .setMustContainNonSilence(nonSilence).setMinTrailingSilence(silence).setMinUtteranceLength(length).build()
    }
}

class OnlineRecognizerConfig private constructor() {
    var featureConfig: FeatureConfig = FeatureConfig.builder().build(); private set
    var onlineModelConfig: OnlineModelConfig = OnlineModelConfig.builder().build(); private set
    var enableEndpoint = false; private set
    var endpointConfig: EndpointConfig = EndpointConfig.builder().build(); private set
    var decodingMethod = "greedy_search"; private set

    class Builder {
        private val c = OnlineRecognizerConfig()
        fun setFeatureConfig(v: FeatureConfig) = apply { c.featureConfig = v }
        fun setOnlineModelConfig(v: OnlineModelConfig) = apply { c.onlineModelConfig = v }
        fun setEnableEndpoint(v: Boolean) = apply { c.enableEndpoint = v }
        fun setEndpointConfig(v: EndpointConfig) = apply { c.endpointConfig = v }
        fun setDecodingMethod(v: String) = apply { c.decodingMethod = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class OnlinePunctuationModelConfig private constructor() {
    var cnnBilstm = ""; private set
    var bpeVocab = ""; private set
    var numThreads = 1; private set
    var debug = false; private set

    class Builder {
        private val c = OnlinePunctuationModelConfig()
        fun setCnnBilstm(v: String) = apply { c.cnnBilstm = v }
        fun setBpeVocab(v: String) = apply { c.bpeVocab = v }
        fun setNumThreads(v: Int) = apply { c.numThreads = v }
        fun setDebug(v: Boolean) = apply { c.debug = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class OnlinePunctuationConfig private constructor() {
    var model: OnlinePunctuationModelConfig = OnlinePunctuationModelConfig.builder().build(); private set

    class Builder {
        private val c = OnlinePunctuationConfig()
        fun setModel(v: OnlinePunctuationModelConfig) = apply { c.model = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class OfflineWhisperModelConfig private constructor() {
    var encoder = ""; private set
    var decoder = ""; private set

    class Builder {
        private val c = OfflineWhisperModelConfig()
        fun setEncoder(v: String) = apply { c.encoder = v }
        fun setDecoder(v: String) = apply { c.decoder = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class OfflineModelConfig private constructor() {
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig.builder().build(); private set
    var tokens = ""; private set
    var numThreads = 1; private set

    class Builder {
        private val c = OfflineModelConfig()
        fun setWhisper(v: OfflineWhisperModelConfig) = apply { c.whisper = v }
        fun setTokens(v: String) = apply { c.tokens = v }
        fun setNumThreads(v: Int) = apply { c.numThreads = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}

class OfflineRecognizerConfig private constructor() {
    var offlineModelConfig: OfflineModelConfig = OfflineModelConfig.builder().build(); private set

    class Builder {
        private val c = OfflineRecognizerConfig()
        fun setOfflineModelConfig(v: OfflineModelConfig) = apply { c.offlineModelConfig = v }
        fun build() = c
    }

    companion object { @JvmStatic fun builder() = Builder() }
}
