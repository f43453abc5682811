/*
 * Clears the idea's pinned flag by its id through the pad.
 */
package app.cybetra.desktop

import app.cybetra.core.Idea
import app.cybetra.core.Pad

suspend fun unpinIdea(pad: Pad, idea: Idea) {
  pad.setPinned(idea.id, false)
}
