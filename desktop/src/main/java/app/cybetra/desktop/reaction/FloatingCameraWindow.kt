/*
 * Shows the user's latest camera frame in a small window that floats on top of other windows. The
 * frame is clipped to a circle or a rounded square, and the window exists only while the reaction
 * stage is Ready or Recording with a camera device. Stage, frame, layout, exclusion flag and shape
 * all come from DesktopReaction and CameraFrames state flows. Once the window appears, it asks
 * CaptureExclusion to keep it out of screen capture and stores the answer, which then decides
 * whether it stays visible during recording. A tap steps the size and keeps the window centred,
 * and a long press flips the shape.
 */
package app.cybetra.desktop.reaction

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import app.cybetra.core.reaction.CameraShape
import app.cybetra.core.reaction.FloatingCamera

import java.awt.GraphicsEnvironment
import java.awt.Rectangle

import kotlinx.coroutines.delay

/**
 * A small always-on-top window showing the user's camera while a camera is in use.
 */
@Composable
fun ApplicationScope.FloatingCameraWindow() {
    val stage by DesktopReaction.stage.collectAsState()
    // A delegated property cannot be smart-cast, so this plain local copy lets the is-checks below
    // reach devices.
    val s = stage
    val hasCamera = when (s) {
        is DesktopReaction.Stage.Ready -> s.devices?.camera != null
        is DesktopReaction.Stage.Recording -> s.devices.camera != null
        else -> false
    }
    // Returning here skips the Window call, so no window exists at all until a camera is present.
    if (!hasCamera) return

    val frame by CameraFrames.frame.collectAsState()
    val layout by DesktopReaction.layout.collectAsState()
    val excluded by DesktopReaction.cameraExcluded.collectAsState()

    // While recording, the window only shows if it is excluded from capture
    // or the layout asks for it.
    val shows = stage !is DesktopReaction.Stage.Recording || excluded || layout.floatingCameraShows

    val shape by DesktopReaction.shape.collectAsState()
    val screen = remember {
        GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
    }
    // Fraction of the screen's shorter side.
    val size = remember { mutableStateOf(0.28) }
    // With a 1920×1080 screen and 0.28, the side is 1080 × 0.28 = 302.4, truncated to 302.
    val side = (minOf(screen.width, screen.height) * size.value).toInt()
    // Margin around the image for the shadow and border, so the window is side plus 24 on each
    // axis.
    val inset = 12

    // These values only seed the remembered state, and later changes go through resize. With the
    // example above, the window starts at x = 1920 − 302 − 40 = 1578, y = 1080 − 302 − 90 = 688,
    // and is 326 square.
    val windowState = rememberWindowState(
        position = WindowPosition(
            x = (screen.x + screen.width - side - 40).dp,
            y = (screen.y + screen.height - side - 90).dp,
        ),
        size = DpSize((side + inset * 2).dp, (side + inset * 2).dp),
    )

    // The Int overload takes a percent, so a cornerShare of 0.2 gives 20 percent corners.
    val clip = if (shape == CameraShape.Circle) CircleShape
    else RoundedCornerShape((shape.cornerShare * 100).toInt())

    Window(
        // A real window close is ignored.
        onCloseRequest = { },
        state = windowState,
        visible = shows,
        title = "Cybetra · you",
        // Undecorated and transparent so only the clipped camera image shows.
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // Exclude the window from screen capture once it has had a moment to appear.
        LaunchedEffect(Unit) {
            delay(300)
            // Writing the result here feeds the shows check, which controls visibility while
            // recording.
            DesktopReaction.cameraExcluded.value = CaptureExclusion.exclude(window)
        }
        WindowDraggableArea {
    Box(
        Modifier
            .fillMaxSize()
            .padding(inset.dp)
            .shadow(10.dp, clip)
            .border(3.dp, Color.White, clip)
            .padding(3.dp)
            .clip(clip)
            .background(Color.Black)
            // Tap to resize, hold to switch the shape.
            .pointerInput(Unit) {
                // The Unit key is enough because windowState, screen and size are remembered
                // objects and inset is fixed, so the captured values never go stale.
                detectTapGestures(
                    onTap = { resize(windowState, inset, screen, size) },
                    // Hold to switch between circle and square.
                    onLongPress = { DesktopReaction.setShape(DesktopReaction.shape.value.other) },
                )
            }
            .semantics(mergeDescendants = false) {
                contentDescription = "Your camera. Drag to move, click to resize, hold to switch circle or square."
            },
    ) {
        // Until the first frame arrives, only the black background shows.
        frame?.let {
            Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
        } // WindowDraggableArea
    } // Window
}

private fun resize(
    state: WindowState,
    inset: Int,
    screen: Rectangle,
    size: MutableState<Double>,
) {
    // Uses the same formula as the side in the composable, so old matches the current window
    // content.
    val old = (minOf(screen.width, screen.height) * size.value).toInt()
    size.value = FloatingCamera.nextSize(size.value)
    val new = (minOf(screen.width, screen.height) * size.value).toInt()
    // Shift by half the change so the window stays centred where it was.
    val delta = ((old - new) / 2).dp
    val position = state.position
    // The inset is added on both sides, matching the initial window size.
    state.size = DpSize((new + inset * 2).dp, (new + inset * 2).dp)
    state.position = WindowPosition(position.x + delta, position.y + delta)
}
