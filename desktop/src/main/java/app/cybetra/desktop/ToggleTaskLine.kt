/*
 * Stores the body Markdown.toggleTask returns for that line through pad.edit.
 */
package app.cybetra.desktop

import app.cybetra.core.Idea
import app.cybetra.core.Markdown
import app.cybetra.core.Pad

suspend fun toggleTaskLine(pad: Pad, idea: Idea, line: Int) {
  pad.edit(idea.id, Markdown.toggleTask(idea.body, line))
}
