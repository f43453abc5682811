/*
 * Pure string edits on idea bodies: toggleTask finds one line by index and flips its task box
 * using the TASK pattern.
 */
package app.cybetra.core

/** Edits on an idea's Markdown body. */
object Markdown {
    // A list item ("-", "*", "+" or "1." / "1)"), possibly indented, whose text opens with a box.
    private val TASK = Regex("""^(\s*(?:[-*+]|\d+[.)])\s+\[)([ xX])(](?:\s|$))""")

    /**
     * Ticks or unticks the task on [line] (0-based, counted in "\n"-separated lines of [body]):
     * `- [ ]` becomes `- [x]` and back. Any other line, or a line past the end, leaves the body
     * as it was, byte for byte.
     */
    fun toggleTask(body: String, line: Int): String {
        val lines = body.split("\n")
        val text = lines.getOrNull(line) ?: return body
        val match = TASK.find(text) ?: return body
        val mark = if (match.groupValues[2] == " ") "x" else " "
        // The three groups rebuild the line around the new mark. For "  - [ ] buy" they give "  -
        // [", then "x", then "] ", plus the rest "buy", so "  - [x] buy".
        val toggled = match.groupValues[1] + mark + match.groupValues[3] + text.substring(match.range.last + 1)
        return lines.toMutableList().also { it[line] = toggled }.joinToString("\n")
    }
}
