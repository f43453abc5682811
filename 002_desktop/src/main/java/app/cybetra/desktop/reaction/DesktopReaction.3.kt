package app.cybetra.desktop.reaction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.reaction.CameraShape

// Pill-shaped row with one option per camera shape; the selected one is highlighted
// and clicking an option makes it the current shape.
@Composable
private fun ShapeChoice() {
    // The highlight follows this collected state, not the click itself, so a selection shows only
    // after setShape updates DesktopReaction.shape.
    val active by DesktopReaction.shape.collectAsState()
    Row(
        Modifier.clip(CircleShape).background(Color.White.copy(alpha = 0.12f)).padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One option per enum entry, in declaration order.
        CameraShape.entries.forEach { shape ->
            val sel = shape == active
            // Every entry other than Circle is labelled "Square".
            val label = if (shape == CameraShape.Circle) "Circle" else "Square"
            // The click handler is remembered per shape, so recomposition keeps the same lambda
            // instance.
            Text(
                label,
                Modifier.clip(CircleShape)
                    .background(if (sel) Color.White else Color.Transparent)
                    .clickable(
                        onClick = remember(shape) { { DesktopReaction.setShape(shape) } },
                    )
                    .padding(horizontal = 16.dp, vertical = 7.dp),
                color = if (sel) Color(0xFF111318) else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
