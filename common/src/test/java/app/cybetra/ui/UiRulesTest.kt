/*
 * Unit checks of three UI rules with no screen involved: which Markdown lines count as tasks and
 * how ticking one rewrites the body, what text sharing produces from an idea, and when a thread
 * should be marked read.
 */
package app.cybetra.ui

import app.cybetra.core.Attachment
import app.cybetra.core.Idea
import app.cybetra.core.Markdown
import app.cybetra.core.MediaKind
import app.cybetra.core.ThreadMessage
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UiRulesTest {
    @Test
    fun taskLinesAreTheOnesToggleTaskTicks() {
        val body = "# Shop\n- [ ] milk\n  * [x] oat\n1. [ ] bread\n-[ ] not a task\n```\n- [ ] code\n```\n- plain"
        val tasks = markdownLines(body).filter { it.kind == MdKind.Task }
        // Each task is reported by its line index in the body, with its tick state.
        assertEquals(listOf(1 to false, 2 to true, 3 to false), tasks.map { it.line to it.done })
        assertEquals(listOf("milk", "oat", "bread"), tasks.map { it.text })
        // Ticking a shown task through its line flips that task alone.
        for (t in tasks) {
            val after = markdownLines(Markdown.toggleTask(body, t.line)).filter { it.kind == MdKind.Task }
            // For each task in turn, toggling its line must flip that task and leave the other two
            // as they were.
            assertEquals(tasks.map { if (it.line == t.line) !it.done else it.done }, after.map { it.done })
        }
        val rest = markdownLines(body).filter { it.kind != MdKind.Task }.map { it.kind to it.text }
        assertTrue(MdKind.Code to "- [ ] code" in rest && MdKind.Item to "plain" in rest && MdKind.Heading to "Shop" in rest)
    }

    @Test
    fun shareTextIsTheBodyThenUploadedFiles() {
        val idea = Idea(
            "1", "  Call Ana\n- [ ] about the roof \n",
            listOf(
                Attachment(MediaKind.Image, "https://pad.example/files/a1", "image/png"),
                Attachment(MediaKind.Audio, "/home/me/voice.wav", "audio/wav"),
            ),
        )
        // The body is trimmed at both ends, so the trailing space and newline go; the local audio
        // path is dropped and the uploaded URL follows after a blank line.
        assertEquals("Call Ana\n- [ ] about the roof\n\nhttps://pad.example/files/a1", shareText(idea))
        assertEquals("Call Ana", shareText(idea.copy(body = "Call Ana", attachments = emptyList())))
    }

    @Test
    fun aThreadIsMarkedReadWhenSomeoneElsesMessageIsNew() {
        fun msg(id: String, mine: Boolean) = ThreadMessage(id, if (mine) "me" else "Ana", "hi", 0, mine)
        val first = listOf(msg("a", mine = false), msg("b", mine = true))
        // A null previous list means a first load, which is marked read only when it holds someone
        // else's message.
        assertTrue(shouldMarkRead(null, first))
        assertFalse(shouldMarkRead(null, listOf(msg("b", mine = true))))
        // Later, only a new message from someone else counts; a new message of one's own does not.
        assertFalse(shouldMarkRead(first, first + msg("c", mine = true)))
        assertTrue(shouldMarkRead(first, first + msg("d", mine = false)))
    }
}
