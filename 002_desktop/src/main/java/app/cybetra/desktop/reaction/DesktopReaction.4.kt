package app.cybetra.desktop.reaction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pill-shaped picker that shows the current choice and opens a dropdown of the options.
// Nothing is shown when there is only one option or none.
@Composable
private fun Picker(title: String, options: List<Device>, chosen: String, onChoose: (String) -> Unit) {
    if (options.size < 2) return
    var open by remember { mutableStateOf(false) }
    // An unknown chosen id falls back to the first option so the pill always has a label, and
    // first() cannot throw here because the list holds at least two.
    val current = options.firstOrNull { it.id == chosen } ?: options.first()
    Box {
        // Only the pill cuts the label to 22 characters; the menu items show it in full.
        Text(
            text = "$title · ${current.label.take(22)} ▾",
            color = Color.White,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.12f))
                .clickable { open = true }
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
        // Dismissing only closes the menu and never calls onChoose.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking the already chosen device still calls onChoose.
            options.forEach { device ->
                DropdownMenuItem(
                    text = { Text(device.label) },
                    onClick = {
                        open = false
                        onChoose(device.id)
                    },
                )
            }
        }
    }
}
