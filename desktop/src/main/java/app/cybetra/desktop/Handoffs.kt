package app.cybetra.desktop

import app.cybetra.core.KeyValueStore
import app.cybetra.core.Pad
import java.awt.MouseInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext

/**
 * Fetches the hand-offs addressed to this desktop and acts on them: pinning an
 * idea here, or starting a coding agent that listens.
 */
object Handoffs {
    // Notices for the user, as (title, text).
    private val _notices = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 4)
    val notices: SharedFlow<Pair<String, String>> = _notices

    suspend fun run(pad: Pad, places: PinPlaces, store: KeyValueStore) {
        while (true) {
            if (pad.state.value.session == null) {
                delay(5_000)
                continue
            }
            val pending = try {
                pad.handoffs(withContext(Dispatchers.IO) { AgentLauncher.report(store) })
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Wait a while before trying again.
                delay(10_000)
                continue
            }

            for (message in pending) when (message.kind) {
                "pin" -> pinHere(pad, places, message.ideaId)
                "listen" -> listen(pad, message.agent, message.ideaId.ifBlank { null })
                // Any other kind is ignored.
            }
        }
    }

    /** Starts the requested agent here and posts a notice about the outcome. */
    private suspend fun listen(pad: Pad, agent: String, ideaId: String?) {
        val idea = ideaId?.let { pad.find(it) }
        val machine = AgentLauncher.machine
        val started = withContext(Dispatchers.IO) { AgentLauncher.start(agent, idea) }
        // tryEmit never suspends. With no collector, or with all 4 buffer slots full, this notice
        // is dropped.
        _notices.tryEmit(
            when (started) {
                is AgentLauncher.Started.Listening -> (started.agent.name + " is listening") to
                    "In the terminal window that just opened. Write to it from any idea on Cybetra."
                AgentLauncher.Started.NoAgent -> "No coding agent on $machine" to
                    "Install Claude Code (claude.com/claude-code) on this computer, then ask again."
                AgentLauncher.Started.NoTerminal -> "Couldn't open a terminal on $machine" to
                    "Install a terminal app, then ask again."
            }
        )
    }

    /** Pins the idea as a sticky placed near the mouse pointer, if it can be read. */
    private suspend fun pinHere(pad: Pad, places: PinPlaces, ideaId: String) {
        val idea = pad.find(ideaId) ?: return
        // If the pointer can't be read (null or an exception, as in a headless environment), no
        // place is stored and any earlier place stays.
        val pointer = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
        val already = pad.state.value.device.pinned.contains(idea.id)
        if (already) {
            // Unpin first, then pin again after a short pause.
            pad.setPinned(idea.id, false)
            delay(150)
        }
        if (pointer != null) {
            // This offset puts the sticky slightly up and left of the pointer. For example, a
            // pointer at (500, 300) gives (476, 282).
            places.set(idea.id, PinPlaces.onScreen(pointer.x - 24, pointer.y - 18))
        }
        pad.setPinned(idea.id, true)
    }
}
