package app.cybetra.desktop.reaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import app.cybetra.core.reaction.Focus
import java.io.File
import kotlinx.coroutines.CoroutineScope

private val RED = Color(0xFFE5484D)

/** The start window: what gets recorded, the device pickers, and the start button. */
@Composable
private fun FrameWindowScope.StartWindowContent(
    devices: CaptureDevices?,
    scope: CoroutineScope,
    dataDir: File,
    visible: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF111318)).padding(24.dp)
    ) {
        Text("Record a reaction", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "You, your screen and what's playing, recorded together. You float on top — drag yourself anywhere, click to resize. After Start, go to what you're reacting to; the controls hide and are never in the video: click the top of the screen to bring them back.",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Order matters: null means the search is still running, and a problem replaces the notes
        // rather than joining them.
        when {
            devices == null -> Text(
                "Looking for your camera and microphone…",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            devices.problem != null -> Text(
                devices.problem,
                color = Color(0xFFFFB4A9),
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            else -> devices.notes.forEach {
                Text("· $it", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        // Pickers stay hidden until the device search has finished.
        if (devices != null) {
            Spacer(Modifier.height(14.dp))
            // The layout only matters when there is a camera to place.
            if (devices.camera != null) {
                val start by DesktopReaction.startLayout.collectAsState()
                // Each option's id is the enum name, so Focus.valueOf maps the pick straight back;
                // an id that is not a Focus name would throw IllegalArgumentException.
                Picker("Layout", Focus.entries.map { Device(it.name, it.label) }, start.name) {
                    DesktopReaction.startLayout.value = Focus.valueOf(it)
                }
                Spacer(Modifier.height(10.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shape choice, like the layout, only appears when there is a camera.
                if (devices.camera != null) ShapeChoice()
                Picker("Camera", devices.cameras, devices.cameraId) { DesktopReaction.chooseCamera(it) }
                Picker("Microphone", devices.mics, devices.micId) { DesktopReaction.chooseMic(it) }
            }
        }
        // Takes up the spare height so the Cancel and Start row sits at the bottom.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { DesktopReaction.close() }) {
                Text("Cancel")
            }
            Spacer(Modifier.weight(1f))
            // This window is hidden before recording starts, in line with the promise above that
            // the controls are never in the video. Start stays disabled until devices are found,
            // report no problem, and include a screen.
            Button(
                onClick = {
                    visible.value = false
                    DesktopReaction.startRecording(devices, scope, dataDir)
                },
                modifier = Modifier.size(140.dp, 48.dp),
                enabled = devices != null && devices.problem == null && devices.screen != null,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = RED),
            ) {
                Text("Start")
            }
        }
    }
}
