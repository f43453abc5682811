package app.cybetra.desktop.reaction

import app.cybetra.core.reaction.FfmpegCut
import app.cybetra.ui.reaction.EditorFeeds
import app.cybetra.ui.reaction.Waveform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Kick off one decode per source stream: a grab strip per feed, a waveform per audio
 *  track. The jobs are independent, so they fan out on the scope and each fills in
 *  its feed when it finishes. */
internal fun CoroutineScope.loadEditorSources(sources: FfmpegCut.Feeds, feeds: EditorFeeds) {
    launch {
        feeds.screenThumb = DesktopPreview.thumbnails(sources.screen)
    }
    // A missing camera, mic or sound stream launches no job, so that feed keeps whatever value it
    // already had.
    sources.camera?.let {
        launch {
            feeds.cameraThumb = DesktopPreview.thumbnails(it)
        }
    }
    sources.mic?.let {
        launch {
            // The bound reference keeps this decoded waveform for later lookups.
            feeds.voiceWave = Waveform.read(it)::at
        }
    }
    sources.sound?.let {
        launch {
            feeds.soundWave = Waveform.read(it)::at
        }
    }
}
