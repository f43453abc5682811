package app.cybetra.desktop

import app.cybetra.core.KeyValueStore
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A floating bubble on the desktop. Its persisted on/off state is exposed
 * through the [wanted] flow, and its last dragged position is kept in the same store.
 */
object DesktopBubble {
    private const val KEY = "floating"

    val wanted = MutableStateFlow(false)

    /** Reads the saved on/off state from [store] and keeps the store for later writes. */
    fun load(store: KeyValueStore) {
        // Before load, set and saveSpot change nothing in storage, and savedSpot returns null.
        this.store = store
        wanted.value = store.get(KEY) == "1"
    }

    private var store: KeyValueStore? = null

    fun set(on: Boolean) {
        wanted.value = on
        // Off writes null rather than "0"; load treats any value other than "1" as off.
        store?.put(KEY, if (on) "1" else null)
    }

    private const val KEY_SPOT = "floating.spot"

    /**
     * Where the bubble was last dragged, if that spot is still on screen (saved coords are
     * screen-relative, so a changed display setup could otherwise park the bubble off every
     * display). Null when there is no valid saved spot or it is off every screen.
     */
    fun savedSpot(): Pair<Int, Int>? {
        val raw = store?.get(KEY_SPOT) ?: return null
        // Non-numeric pieces are dropped before the size check, so "1,x,2" still parses as (1, 2),
        // while "5" or "1,2,3" give null.
        val (x, y) = raw.split(",").mapNotNull { it.toIntOrNull() }
            .takeIf { it.size == 2 }?.let { it[0] to it[1] } ?: return null

        // Only trust the spot if a point 32 px inside the bubble lands on a real screen.
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val onScreen = env.screenDevices.any { device ->
            val bounds = device.defaultConfiguration.bounds
            bounds.contains(x + 32, y + 32)
        }
        return if (onScreen) x to y else null
    }

    fun saveSpot(x: Int, y: Int) {
        store?.put(KEY_SPOT, "$x,$y")
    }
}
