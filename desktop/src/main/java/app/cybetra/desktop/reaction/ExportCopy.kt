package app.cybetra.desktop.reaction

import java.io.File

/** Export = copy the saved cut to the kept location, replacing any existing file. */
internal suspend fun copyExport(video: File, kept: File): File = video.copyTo(
    target = kept,
    overwrite = true,
)
