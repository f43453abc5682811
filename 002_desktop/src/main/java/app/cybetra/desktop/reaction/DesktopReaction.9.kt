package app.cybetra.desktop.reaction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.reaction.Focus
import app.cybetra.core.reaction.ReactionTimeline

private val INK = Color(0xFF1F2430)
private val RED = Color(0xFFE5484D)

// The recording pill's content: a collapsed hit area, or the expanded controls row.
@Composable
private fun RecordingPillContent(
    open: MutableState<Boolean>,
    touchedAt: MutableState<Long>,
    timeline: ReactionTimeline,
    hasCamera: Boolean,
    tick: MutableIntState,
    choosing: MutableState<Boolean>,
    layout: State<Focus>,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The collapsed state draws nothing. It is a 200×40 dp hit area at the top centre, and
        // clicking it calls touch.
        if (!open.value) {
            Box(
                modifier = Modifier
                    .size(200.dp, 40.dp)
                    .clickable { touch(open, touchedAt) }
                    .semantics { pillSemantics() },
            )
        } else {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(INK)
                    .clickable { touch(open, touchedAt) }
                    .semantics { rowSemantics() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The dot is grey while the user has paused and red otherwise.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (DesktopReaction.userPaused) Color.Gray else RED),
                )
                // Read the tick so the clock below recomposes as it advances.
                tick.intValue
                if (choosing.value) {
                    Focus.entries.forEach { preset ->
                        PillButton(preset.label, chosen = preset == layout.value) {
                            DesktopReaction.setLayout(preset)
                            // Clearing choosing returns the pill to the clock and controls row
                            // once a preset is picked.
                            choosing.value = false
                            touch(open, touchedAt)
                        }
                    }
                } else {
                    // The clock samples now() only when this recomposes, so between tick changes
                    // it shows the last value.
                    Text(DesktopReaction.clock(timeline.recorded(DesktopReaction.now())), color = Color.White, fontSize = 14.sp)
                    PillButton(if (DesktopReaction.userPaused) "Resume" else "Pause") {
                        DesktopReaction.togglePause()
                        touch(open, touchedAt)
                    }
                    // The Layout button appears only with a camera, so the presets row can only be
                    // opened when hasCamera is true.
                    if (hasCamera) {
                        PillButton("Layout") {
                            choosing.value = true
                            touch(open, touchedAt)
                        }
                    }
                    // An empty stop key shows a bare "Stop" label. A non-empty key is appended
                    // after two spaces. Stop is the only control that does not call touch.
                    val key = DesktopReaction.stopKey()
                    PillButton(if (key.isEmpty()) "Stop" else "Stop  $key") { DesktopReaction.stop() }
                }
            }
        }
    }
}
