/*
 * Like unpinIdea, sets pinned to false for the idea's id.
 */
package app.cybetra.desktop

import app.cybetra.core.Idea
import app.cybetra.core.Pad

suspend fun unpinIdeaFromMenu(pad: Pad, idea: Idea) {
  pad.setPinned(idea.id, false)
}
