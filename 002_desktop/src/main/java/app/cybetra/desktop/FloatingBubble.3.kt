package app.cybetra.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Appearance
import app.cybetra.core.Attachment
import app.cybetra.ui.BubbleLook
import app.cybetra.ui.bubbleLook

/**
 * staticCompositionLocalOf: a change to the provided look recomposes the whole subtree instead of
 * tracking reads. This default applies only when no ancestor provides one.
 */
private val LocalBubble: ProvidableCompositionLocal<BubbleLook> =
    staticCompositionLocalOf { bubbleLook(Appearance(), true, 1.0f) }

private val SHOT_HEIGHT = 0.dp

@Composable
private fun ShotStrip(
    shots: List<Attachment>,
    onPickArea: (Attachment) -> Unit,
    onRemove: (Attachment) -> Unit,
) {
    // Kept across recompositions. The effect below is keyed on the count, so removing a shot also
    // restarts it and scrolls to the end.
    val scroll = rememberScrollState()
    // A freshly-captured shot joins at the END of the strip — bring it into view rather
    // than leaving it off-screen to the right.
    LaunchedEffect(shots.size) { scroll.animateScrollTo(scroll.maxValue) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        shots.forEachIndexed { i, shot ->
            // Cached per path, so the thumbnail isn't decoded again on every recomposition.
            val image = remember(shot.path) { BubbleScreenshot.thumbnail(shot.path)?.toComposeImageBitmap() }
            // Labels are 1-based: three shots give "Screenshot 2 of 3", a single shot gives "Your
            // screenshot".
            val label = if (shots.size == 1) "Your screenshot" else "Screenshot ${i + 1} of ${shots.size}"
            Box(
                Modifier.height(SHOT_HEIGHT),
                contentAlignment = Alignment.TopStart,
            ) {
                // thumbnail may yield null. The remove control is still drawn then, so an
                // unreadable shot can still be dropped.
                if (image != null) {
                    // coerceAtLeast(1) keeps a zero-height bitmap from dividing by zero. A
                    // 1600×900 thumbnail gives a ratio of about 1.78.
                    Image(
                        image,
                        contentDescription = "$label. Click to keep only part of it",
                        // Width follows the image's aspect; the height is pinned to SHOT_HEIGHT.
                        modifier = Modifier
                            .height(SHOT_HEIGHT)
                            .aspectRatio(image.width.toFloat() / image.height.coerceAtLeast(1))
                            .clip(RoundedCornerShape(12.dp))
                            .background(LocalBubble.current.raised)
                            .clickable { onPickArea(shot) },
                        contentScale = ContentScale.Fit,
                    )
                }
                // Declared after the image so the Box draws it on top. clickable sits before the
                // inner top padding, so the whole 24dp disc takes the click.
                Text(
                    "\u2715",
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.7f))
                        .clickable { onRemove(shot) }
                        // A glyph near the disc's top reads high inside it — a fixed optical
                        // nudge, not a measurement of the drawn "✕".
                        .padding(top = 3.dp)
                        .semantics { contentDescription = "Remove $label" },
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
