/*
 * Checks the Pictures helpers, which cap a list of image attachments at fifteen and replace one in
 * place. Also checks Area, which turns a rectangle of fractions into pixel bounds.
 */
package app.cybetra.core

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PicturesTest {
    private fun shot(n: Int) = Attachment(MediaKind.Image, "/media/$n.jpg", "image/jpeg")

    @Test
    fun holdsFifteenAtMost() {
        var list = emptyList<Attachment>()
        repeat(14) { list = Pictures.add(list, shot(it)) }
        assertFalse(Pictures.isFull(list))
        list = Pictures.add(list, shot(14))
        assertTrue(Pictures.isFull(list))
        // Adding to a full list returns it unchanged instead of growing past fifteen.
        assertEquals(list, Pictures.add(list, shot(15)))
    }

    @Test
    fun replaceKeepsThePlaceOrAddsWhenTheOldOneIsGone() {
        val list = listOf(shot(1), shot(2), shot(3))
        assertEquals(listOf(shot(1), shot(9), shot(3)), Pictures.replace(list, shot(2), shot(9)))
        assertEquals(list + shot(9), Pictures.replace(list, shot(7), shot(9)))
    }

    @Test
    fun areaPixelsStayInsideThePictureAndWholeMeansAll() {
        // The result reads as x, y, width, height. Fractions 0.25 and 0.75 of 100 give x 25 and
        // width 50, and 0.1 and 0.4 give y 10 and height 30.
        assertContentEquals(intArrayOf(25, 10, 50, 30), Area(0.25f, 0.1f, 0.75f, 0.4f).pixels(100, 100))
        // Corners in either order, outside the picture, or on one point.
        assertContentEquals(intArrayOf(25, 10, 50, 30), Area(0.75f, 0.4f, 0.25f, 0.1f).pixels(100, 100))
        assertContentEquals(intArrayOf(0, 50, 100, 50), Area(-0.2f, 0.5f, 1.3f, 1.5f).pixels(100, 100))
        // A point at the far corner still gives a one-pixel box at 99, 99, inside the picture.
        assertContentEquals(intArrayOf(99, 99, 1, 1), Area(1f, 1f, 1f, 1f).pixels(100, 100))
        assertTrue(Area.Whole.isWhole)
        // Corners beyond the edges and in reversed order still count as whole; a bottom at 0.99
        // does not.
        assertTrue(Area(1.2f, 1f, -0.1f, 0f).isWhole)
        assertFalse(Area(0f, 0f, 1f, 0.99f).isWhole)
    }
}
