/*
 * Builds the pad's vector glyphs. Each glyph runs a path-drawing block inside glyph, which wraps
 * it in a 24 by 24 dp ImageVector whose viewport is also 24 units, so one path unit is one dp at
 * the default size. A glyph is either filled or outlined, never both: stroke decides which of fill
 * and stroke gets the black brush. Outlines are 2 units wide with round caps. Icon's tint
 * recolours the black wherever the glyphs are shown.
 */
package app.cybetra.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// The pad's own glyphs, on a 24-unit grid; Icon tints them.
private fun glyph(name: String, stroke: Boolean = false, draw: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(
        fill = if (stroke) null else SolidColor(Color.Black),
        stroke = if (stroke) SolidColor(Color.Black) else null,
        strokeLineWidth = if (stroke) 2f else 0f,
        strokeLineCap = StrokeCap.Round,
        pathBuilder = draw,
    ).build()

/** A push pin: pinned ideas sit on the desktop as notes. */
val pinIcon: ImageVector = glyph("Pin") {
    // The head spans x 8 to 16 from y 3 to 5, and the body narrows to x 9 to 15. The collar flares
    // to x 6 to 18 at y 13 to 15, and the needle runs 1.6 units wide from y 15 to a point at (12,
    // 22).
    moveTo(8f, 3f); horizontalLineTo(16f); verticalLineTo(5f); horizontalLineTo(15f); verticalLineTo(10f)
    lineTo(18f, 13f); verticalLineTo(15f); horizontalLineTo(12.8f); verticalLineTo(21f); lineTo(12f, 22f)
    lineTo(11.2f, 21f); verticalLineTo(15f); horizontalLineTo(6f); verticalLineTo(13f); lineTo(9f, 10f)
    verticalLineTo(5f); horizontalLineTo(8f); close()
}

/** A speech bubble: an idea's thread. */
val chatIcon: ImageVector = glyph("Chat") {
    // A box from x 3 to 21 and y 4 to 16, with quadTo corners of radius 2, and a tail dropping
    // from (10, 16) to (6, 20).
    moveTo(5f, 4f); horizontalLineTo(19f); quadTo(21f, 4f, 21f, 6f); verticalLineTo(14f); quadTo(21f, 16f, 19f, 16f)
    horizontalLineTo(10f); lineTo(6f, 20f); verticalLineTo(16f); horizontalLineTo(5f); quadTo(3f, 16f, 3f, 14f)
    verticalLineTo(6f); quadTo(3f, 4f, 5f, 4f); close()
}

/** A written page: an idea's text, or the notes. */
val notesIcon: ImageVector = glyph("Notes", stroke = true) {
    // The closed rectangle from (6, 3) to (18, 21) is the page. The three open segments at y 8, 12
    // and 16 are its lines, with the last one shorter (x 9 to 13). They show only because this
    // glyph is stroked.
    moveTo(6f, 3f); horizontalLineTo(18f); verticalLineTo(21f); horizontalLineTo(6f); close()
    moveTo(9f, 8f); horizontalLineTo(15f); moveTo(9f, 12f); horizontalLineTo(15f); moveTo(9f, 16f); horizontalLineTo(13f)
}
