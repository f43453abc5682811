/*
 * Checks that Markdown.toggleTask flips the box of a task item only on the given zero-based line.
 * It handles bullet and numbered markers and either case of x, and it leaves every other line and
 * any out-of-range index as it was.
 */
package app.cybetra.core

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class MarkdownTest {
    /**
     * Index 0 is a heading, 1 to 4 are tasks, 5 is a plain item, and 6 is a box with no list
     * marker.
     */
    private val body = "# Shop\n- [ ] milk\n  * [x] eggs\n1. [X] bread\n- [ ]\n- plain\n[ ] not a list"

    @Test
    fun togglesOnlyTheTaskOnThatLine() {
        assertEquals(body.replace("- [ ] milk", "- [x] milk"), Markdown.toggleTask(body, 1))
        assertEquals(body.replace("* [x] eggs", "* [ ] eggs"), Markdown.toggleTask(body, 2))
        assertEquals(body.replace("1. [X]", "1. [ ]"), Markdown.toggleTask(body, 3))
        assertEquals(body.replace("- [ ]\n", "- [x]\n"), Markdown.toggleTask(body, 4))
        // Toggling twice gives the body back.
        assertEquals(body, Markdown.toggleTask(Markdown.toggleTask(body, 1), 1))
    }

    @Test
    fun otherLinesAndOutOfRangeLeaveTheBodyAsItWas() {
        for (line in listOf(-1, 0, 5, 6, 7, 99)) assertEquals(body, Markdown.toggleTask(body, line))
        // CRLF line endings survive the toggle, and a box not followed by a space is not treated
        // as a task.
        assertEquals("- [x] a\r\nb", Markdown.toggleTask("- [ ] a\r\nb", 0))
        assertEquals("- [x]a", Markdown.toggleTask("- [x]a", 0))
    }
}
