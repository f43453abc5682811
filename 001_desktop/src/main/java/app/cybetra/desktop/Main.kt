package app.cybetra.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.cybetra.api.HttpPadApi
import app.cybetra.core.Ads
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.platform.FileStore
import app.cybetra.platform.SharedConfigSecretStore
import app.cybetra.platform.desktopDeviceLabel
import app.cybetra.platform.platformHttpClient
import app.cybetra.ui.LocalWindowDragArea
import app.cybetra.ui.Mode
import app.cybetra.ui.CybetraApp
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

private const val KEY_WINDOW_POS = "desktop.windowPos"
private const val KEY_AUTOSTART_SET = "desktop.autostartSet"
private val WINDOW = DpSize(660.dp, 480.dp)

fun main(args: Array<String>) {
    // "--capture" is handled exactly like "--toggle".
    val toggle = "--toggle" in args || "--capture" in args
    // A second launch only hands its command to the running instance.
    if (SingleInstance.forwardToRunning(if (toggle) "toggle" else "show")) exitProcess(0)
    val startHidden = "--hidden" in args
    val appPath = System.getProperty("jpackage.app-path")
    // A trailing slash is trimmed so "$origin/pad" never has a double slash; a value not starting
    // with "http" falls back to the default.
    val origin = System.getenv("CYBETRA_API_URL")?.trimEnd('/')?.takeIf { it.startsWith("http") }
        ?: "https://notes.example"

    // SupervisorJob keeps one failing child from cancelling the rest, and the Swing dispatcher
    // runs these coroutines on the UI thread that owns the Compose state.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    val store = FileStore()
    val api = HttpPadApi(origin, platformHttpClient())
    val pad = Pad(
        api,
        store,
        SharedConfigSecretStore(),
        scope,
        "desktop",
        { System.currentTimeMillis() },
        localFiles = DesktopFiles,
    )
    val signIn = SignIn(api, desktopDeviceLabel())
    val device = DesktopDeviceKit(::openBrowser)
    val ads = Ads(api, scope, "desktop")
    val places = PinPlaces(store)

    scope.launch { pad.start() }

    // Packaged builds turn on start-at-login once, on their first run.
    if (appPath != null && store.get(KEY_AUTOSTART_SET) == null) {
        // A failure here is swallowed, and the flag below is still written, so start-at-login is
        // never attempted again on later runs.
        runCatching { Autostart.set(true, appPath) }
        store.put(KEY_AUTOSTART_SET, "1")
    }

    application {
        var visible by remember { mutableStateOf(!startHidden) }
        var focusSignal by remember { mutableIntStateOf(0) }
        var autostart by remember { mutableStateOf(appPath != null && Autostart.isEnabled()) }
        val windowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            size = WINDOW,
        )

        fun show() {
            // The position is recomputed on every show, and a valid saved spot wins over the
            // computed popup spot.
            windowState.position = savedPosition(store) ?: popupPosition()
            visible = true
            // Bumping the signal asks the UI to take focus again.
            focusSignal++
            pad.requestSync()
        }

        fun toggleBox() {
            // Hiding does not request a sync; only show() does.
            if (visible) {
                visible = false
            } else {
                show()
            }
        }

        LaunchedEffect(Unit) {
            // Any command other than "toggle" shows the box.
            SingleInstance.listen { command -> if (command == "toggle") toggleBox() else show() }
            Hotkey.register { toggleBox() }
            if (!startHidden) show()
        }

        Tray(
            icon = painterResource("tray.png"),
            tooltip = "Cybetra \u2014 " + Hotkey.label,
            onAction = ::show,
            menu = {
                Item("New idea   " + Hotkey.label, onClick = ::show)
                Item("Open Cybetra on the web", onClick = { openBrowser("$origin/pad") })
                Separator()
                if (appPath != null) {
                    CheckboxItem(
                        "Start at login",
                        checked = autostart,
                        onCheckedChange = {
                            Autostart.set(it, appPath)
                            autostart = Autostart.isEnabled()
                        },
                    )
                }
                Item("Quit Cybetra", onClick = ::exitApplication)
            },
        )

        PinnedNotes(pad, places)

        Window(
            onCloseRequest = { visible = false },
            state = windowState,
            visible = visible,
            title = "Cybetra",
            icon = painterResource("tray.png"),
            undecorated = true,
            transparent = true,
            resizable = false,
            alwaysOnTop = true,
        ) {
            // Hide the box once focus leaves it for something other than our own windows.
            LaunchedEffect(window) {
                window.addWindowFocusListener(object : WindowAdapter() {
                    override fun windowLostFocus(e: WindowEvent?) {
                        // The check runs as a later task on the Swing dispatcher rather than
                        // inside the focus event, and the box stays open while another showing
                        // window of its own class holds focus.
                        scope.launch { if (!ownWindowFocused(window)) visible = false }
                    }
                })
            }
            LaunchedEffect(focusSignal) {
                window.toFront()
            }
            // Remember where the user drags the box.
            DisposableEffect(window) {
                val moved = object : ComponentAdapter() {
                    override fun componentMoved(e: ComponentEvent?) {
                        store.put(KEY_WINDOW_POS, "${window.x},${window.y}")
                    }
                }
                window.addComponentListener(moved)
                // The listener is removed with the window so a new window never has two listeners
                // writing the position.
                onDispose { window.removeComponentListener(moved) }
            }
            CompositionLocalProvider(
                LocalWindowDragArea provides { content -> WindowDraggableArea { content() } },
            ) {
                CybetraApp(
                    pad,
                    signIn,
                    device,
                    mode = Mode.Quick,
                    focusSignal = focusSignal,
                    onClose = { visible = false },
                    ads = ads,
                    onPin = { idea, x, y ->
                        places.set(idea.id, PinPlaces.onScreen(x - 24, y - 18))
                        scope.launch { pad.pin(idea) }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(22.dp))
                        .border(1.dp, Color(0x22000000), RoundedCornerShape(22.dp)),
                )
            }
        }
    }
}

/**
 * Top-left on-screen spot for the popup: horizontally centred on the screen
 * the cursor is on (or the primary), a fifth of the way down vertically.
 */
private fun popupPosition(): WindowPosition {
    // A failed or null pointer lookup leaves cursor null, which matches no screen, so the primary
    // screen is used.
    val cursor = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
    val device =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .firstOrNull { screen -> cursor != null && screen.defaultConfiguration.bounds.contains(cursor) }
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
    val bounds = device.defaultConfiguration.bounds
    val dockTopY = bounds.y + bounds.height * 0.20f
    // On a 1920x1080 screen at the origin this gives x = (1920 - 660) / 2 = 630 and y = 1080 *
    // 0.20 = 216.
    val x = bounds.x + (bounds.width - WINDOW.width.value) / 2
    val y = dockTopY
    return WindowPosition(x.dp, y.dp)
}

/** Opens the URL in the default browser, falling back to xdg-open. */
private fun openBrowser(url: String) {
    // If the desktop browse call fails, xdg-open is tried, and its failure is ignored.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
        .onFailure { runCatching { ProcessBuilder("xdg-open", url).start() } }
}

private fun ownWindowFocused(box: java.awt.Window): Boolean =
    java.awt.Window.getWindows().any { it != box && it.isShowing && it.isFocused && it.javaClass == box.javaClass }

/** Last-saved box spot — but only if it's still on a live screen. */
private fun savedPosition(store: FileStore): WindowPosition? {
    // Any part that is not an integer is dropped, so "12,abc" leaves one value and fails the size
    // check; a missing key returns null straight away.
    val parts = store.get(KEY_WINDOW_POS)?.split(',')?.mapNotNull { it.toIntOrNull() } ?: return null
    if (parts.size != 2) return null
    val (x, y) = parts
    // The probe is 40 right and 20 down from the saved top-left corner, so a saved "100,50" is
    // kept only if some screen contains (140, 70); otherwise show() falls back to popupPosition().
    return if (GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any {
            it.defaultConfiguration.bounds.contains(x + 40, y + 20)
        }) WindowPosition(x.dp, y.dp) else null
}
