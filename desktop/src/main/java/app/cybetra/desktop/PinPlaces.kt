package app.cybetra.desktop

import app.cybetra.core.KeyValueStore

import java.awt.GraphicsEnvironment
import java.awt.Point

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Saved screen positions of pinned notes, keyed by pin id.
 */
class PinPlaces(private val store: KeyValueStore) {
    private val serializer: KSerializer<Map<String, List<Int>>> =
        MapSerializer(String.serializer(), ListSerializer(Int.serializer()))

    /**
     * A missing or malformed stored value starts with no saved places instead of failing
     * construction.
     */
    private val places: MutableMap<String, List<Int>> = runCatching {
        Json.decodeFromString(serializer, store.get(KEY) ?: "")
    }.getOrDefault(emptyMap()).toMutableMap()

    /** The saved position, or null if there is none or it is no longer on a screen. */
    fun get(id: String): Point? {
        // An entry without exactly two numbers counts as unsaved.
        val saved = places[id]?.takeIf { it.size == 2 } ?: return null
        val point = Point(saved[0], saved[1])
        // A place on a screen that is no longer attached yields null, so a note is never restored
        // off-screen.
        return point.takeIf { onAScreen(it) }
    }

    fun set(id: String, at: Point) {
        places[id] = listOf(at.x, at.y)
        // The whole map is rewritten on each change, e.g. {"a":[100,200]}.
        store.put(KEY, Json.encodeToString(serializer, places))
    }

    /** Drops places of pins not in [keep]. */
    fun forget(keep: Collection<String>) {
        // retainAll reports whether anything was removed, so storage is written only when places
        // change.
        if (places.keys.retainAll(keep.toSet())) {
            store.put(KEY, Json.encodeToString(serializer, places))
        }
    }

    /** A cascade near the top-right of the usable screen area. */
    fun fallback(index: Int): Point {
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // Right edge minus the note width and a 32 px margin; each index steps 36 px down from 48,
        // e.g. index 2 gives y + 120.
        val x = screen.x + screen.width - NOTE.width.value.toInt() - 32
        return Point(x, screen.y + 48 + index * 36)
    }

    private fun onAScreen(p: Point): Boolean =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .any { it.defaultConfiguration.bounds.contains(p) }

    companion object {
        private const val KEY = "desktop.pinPlaces"

        /** Clamps (x, y) so a note fits on the screen containing it, or on the usable screen area. */
        fun onScreen(x: Int, y: Int): Point {
            val screens = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .screenDevices.map { it.defaultConfiguration.bounds }
            // A point on no screen is clamped to the usable area of the default screen.
            val screen = screens.firstOrNull { it.contains(x, y) }
                ?: GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
            val width = NOTE.width.value.toInt()
            val height = NOTE.height.value.toInt()
            // Keeps the whole note visible, e.g. a screen from 0 to 1920 and a 300-wide note cap x
            // at 1620.
            return Point(
                x.coerceIn(screen.x, screen.x + screen.width - width),
                y.coerceIn(screen.y, screen.y + screen.height - height),
            )
        }
    }
}
