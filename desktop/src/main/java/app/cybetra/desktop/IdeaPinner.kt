/*
 * Pins one idea in the pad by its id; run suspends, so call it from a coroutine.
 */
package app.cybetra.desktop

import app.cybetra.core.Idea
import app.cybetra.core.Pad

/** Pin the idea. */
class IdeaPinner(
    private val pad: Pad,
    private val idea: Idea,
) {
    suspend fun run() {
        pad.setPinned(idea.id, true)
    }
}
