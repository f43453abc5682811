/*
 * Helpers for the picture-taking flow. Pictures keeps an idea's picture list capped at MAX,
 * returning new lists. Area holds a crop selection as fractions, which pixels turns into a
 * rectangle in a picture of a given size.
 */
package app.cybetra.core

/** The pictures gathered for one idea: never more than [MAX]. Lists are new values, never changed in place. */
object Pictures {
    /** The most pictures one idea holds. */
    const val MAX = 15

    fun isFull(pictures: List<Attachment>): Boolean = pictures.size >= MAX

    /** [pictures] with [picture] at the end, or as they were when already full. */
    fun add(pictures: List<Attachment>, picture: Attachment): List<Attachment> =
        if (isFull(pictures)) pictures else pictures + picture

    /**
     * [pictures] with [old] swapped for [new] in its place (a crop replaces its whole shot).
     * When [old] is gone meanwhile, [new] is added instead, so the made file is not lost.
     */
    fun replace(pictures: List<Attachment>, old: Attachment, new: Attachment): List<Attachment> {
        // indexOf compares with equals, so an attachment with the same kind, path and mime counts
        // as the old one.
        val at = pictures.indexOf(old)
        if (at < 0) return add(pictures, new)
        return pictures.toMutableList().also { it[at] = new }
    }
}

/**
 * A part of a picture, as fractions (0..1) of its width and height, so it holds whatever size
 * the picture is shown at. The corners may come in either order (a drag up and to the left).
 */
data class Area(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Corners are ordered and clamped here, so a drag from (0.8, 0.9) to (0.2, 0.1) yields
     * 0.2..0.8 across and 0.1..0.9 down.
     */
    private val x0 get() = minOf(left, right).coerceIn(0f, 1f)
    private val x1 get() = maxOf(left, right).coerceIn(0f, 1f)
    private val y0 get() = minOf(top, bottom).coerceIn(0f, 1f)
    private val y1 get() = maxOf(top, bottom).coerceIn(0f, 1f)

    /** True when the area covers the whole picture, so there is nothing to crop. */
    val isWhole: Boolean get() = x0 == 0f && y0 == 0f && x1 == 1f && y1 == 1f

    /**
     * The area in a [width] × [height] picture as x, y, width, height: always at least one
     * pixel, and always inside the picture.
     */
    fun pixels(width: Int, height: Int): IntArray {
        val x = (x0 * width).toInt().coerceIn(0, width - 1)
        val y = (y0 * height).toInt().coerceIn(0, height - 1)
        // Example: Area(0.25, 0, 0.75, 1) in 100 × 50 gives x 25, y 0, w 50, h 50. A zero-width
        // area at the right edge, 1..1, gives x 99 and w 1.
        val w = (Math.round(x1 * width) - x).coerceIn(1, width - x)
        val h = (Math.round(y1 * height) - y).coerceIn(1, height - y)
        return intArrayOf(x, y, w, h)
    }

    companion object {
        val Whole = Area(0f, 0f, 1f, 1f)
    }
}
