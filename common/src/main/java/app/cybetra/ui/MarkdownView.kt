package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal enum class MdKind { Heading, Task, Item, Quote, Code, Text, Blank }

/** One shown line of Markdown; [line] is its index in the body's "\n"-separated lines, as Markdown.toggleTask counts. */
internal data class MdLine(
    val line: Int,
    val kind: MdKind,
    val text: String,
    val level: Int = 0,
    val done: Boolean = false,
    val marker: String = "",
)

private val HEADING = Regex("""^\s{0,3}(#{1,6})\s+(.*?)\s*#*\s*$""")
// The same list items Markdown.toggleTask ticks: "-", "*", "+", "1." or "1)", then a box.
private val TASK = Regex("""^(\s*)(?:[-*+]|\d+[.)])\s+\[([ xX])](?:\s+(.*)|$)""")
private val ITEM = Regex("""^(\s*)([-*+]|\d+[.)])\s+(.*)$""")

/** The body's lines as MarkdownView shows them. Fence lines (```) aren't shown; nothing inside a fence is a task. */
internal fun markdownLines(text: String): List<MdLine> {
    var fenced = false
    return text.split("\n").mapIndexedNotNull { i, full ->
        val raw = full.trimEnd('\r')
        if (raw.trimStart().startsWith("```")) { fenced = !fenced; return@mapIndexedNotNull null }
        if (fenced) return@mapIndexedNotNull MdLine(i, MdKind.Code, raw)
        if (raw.isBlank()) return@mapIndexedNotNull MdLine(i, MdKind.Blank, "")
        HEADING.matchEntire(raw)?.let { return@mapIndexedNotNull MdLine(i, MdKind.Heading, it.groupValues[2], it.groupValues[1].length) }
        TASK.matchEntire(raw)?.let {
            return@mapIndexedNotNull MdLine(i, MdKind.Task, it.groupValues[3], it.groupValues[1].length / 2, it.groupValues[2] != " ")
        }
        ITEM.matchEntire(raw)?.let {
            val marker = it.groupValues[2].let { m -> if (m[0].isDigit()) m.dropLast(1) + "." else "•" }
            return@mapIndexedNotNull MdLine(i, MdKind.Item, it.groupValues[3], it.groupValues[1].length / 2, marker = marker)
        }
        if (raw.trimStart().startsWith(">")) return@mapIndexedNotNull MdLine(i, MdKind.Quote, raw.trimStart().removePrefix(">").trim())
        MdLine(i, MdKind.Text, raw.trim())
    }
}

// **bold**, `code`, [label](url), a bare link, *italic* or _italic_.
private val INLINE = Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)]\((\S+?)\)|(https?://[^\s)]+)|(?<![\w*])[*_](?=\S)(.+?)(?<=\S)[*_](?!\w)""")

private fun inline(text: String, c: PadColors): AnnotatedString = buildAnnotatedString {
    val link = TextLinkStyles(SpanStyle(color = c.accentText, textDecoration = TextDecoration.Underline))
    var at = 0
    for (m in INLINE.findAll(text)) {
        append(text, at, m.range.first)
        val g = m.groupValues
        when {
            g[1].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[1]) }
            g[2].isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = c.faint)) { append(g[2]) }
            g[3].isNotEmpty() -> withLink(LinkAnnotation.Url(g[4], link)) { append(g[3]) }
            g[5].isNotEmpty() -> withLink(LinkAnnotation.Url(g[5], link)) { append(g[5]) }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[6]) }
        }
        at = m.range.last + 1
    }
    append(text, at, text.length)
}

/**
 * An idea's Markdown body. A task line's box is ticked through [onToggleTask] with the line's index,
 * which the caller hands to Markdown.toggleTask; links open in the browser.
 */
@Composable
fun MarkdownView(text: String, modifier: Modifier = Modifier, onToggleTask: (line: Int) -> Unit = {}) {
    val c = PadTheme.colors
    val lines = remember(text) { markdownLines(text) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        for (l in lines) {
            val indent = Modifier.padding(start = (l.level * 18).dp)
            when (l.kind) {
                MdKind.Blank -> Spacer(Modifier.height(6.dp))
                MdKind.Heading -> Text(
                    inline(l.text, c), color = c.ink, fontWeight = FontWeight.SemiBold,
                    fontSize = when (l.level) { 1 -> 20.sp; 2 -> 17.sp; else -> 15.sp },
                )
                MdKind.Task -> Row(indent.clickable { onToggleTask(l.line) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(l.done, { onToggleTask(l.line) }, Modifier.size(28.dp))
                    Text(
                        inline(l.text, c), color = if (l.done) c.muted else c.ink, fontSize = 14.sp,
                        textDecoration = if (l.done) TextDecoration.LineThrough else null,
                    )
                }
                MdKind.Item -> Row(indent) {
                    Text(l.marker, color = c.muted, fontSize = 14.sp, modifier = Modifier.width(20.dp))
                    Text(inline(l.text, c), color = c.ink, fontSize = 14.sp)
                }
                MdKind.Quote -> Row {
                    Spacer(Modifier.width(3.dp).height(20.dp).background(c.edge))
                    Text(inline(l.text, c), Modifier.padding(start = 8.dp), color = c.inkSoft, fontSize = 14.sp, fontStyle = FontStyle.Italic)
                }
                MdKind.Code -> Text(
                    l.text, Modifier.fillMaxWidth().background(c.faint).padding(horizontal = 6.dp),
                    color = c.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                )
                MdKind.Text -> Text(inline(l.text, c), color = c.ink, fontSize = 14.sp)
            }
        }
    }
}
