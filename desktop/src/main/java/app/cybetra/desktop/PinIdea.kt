package app.cybetra.desktop

import app.cybetra.core.Idea
import app.cybetra.core.Pad

/** Pins [idea] on [pad]. */
suspend fun pinIdea(pad: Pad, idea: Idea) {
    // Passing true only pins; this call never unpins an idea that is already pinned.
    pad.setPinned(idea.id, true)
}
