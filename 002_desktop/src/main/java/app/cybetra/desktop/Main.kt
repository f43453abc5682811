package app.cybetra.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import app.cybetra.api.HttpPadApi
import app.cybetra.core.Ads
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.notes.Notes
import app.cybetra.core.speech.SherpaSpeech
import app.cybetra.desktop.reaction.DesktopReaction
import app.cybetra.desktop.reaction.ReactionWindows
import app.cybetra.platform.FileStore
import app.cybetra.platform.SharedConfigSecretStore
import app.cybetra.platform.appDataDir
import app.cybetra.platform.desktopDeviceLabel
import app.cybetra.platform.platformHttpClient
import app.cybetra.speech.WhisperDownload
import app.cybetra.ui.LocalWindowDragArea
import app.cybetra.ui.Mode
import app.cybetra.ui.CybetraApp
import app.cybetra.ui.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URI
import kotlin.system.exitProcess

private val WINDOW = DpSize(680.dp, 620.dp)
private const val KEY_AUTOSTART_SET = "desktop.autostartSet"
private const val KEY_WINDOW_POS = "desktop.windowPos"
/**
 * Five minutes, in milliseconds (300,000).
 */
private const val REPLY_CLICK_MS = 5 * 60_000L
/**
 * Two minutes, in milliseconds (120,000).
 */
private const val QUIET_INSTALL_AFTER_MS = 2 * 60_000L

fun main(args: Array<String>) {
    // On Linux prefer software rendering, unless a render API was chosen explicitly.
    if ((System.getProperty("os.name") ?: "").startsWith("Linux") &&
        System.getenv("SKIKO_RENDER_API") == null
    ) {
        System.setProperty("skiko.renderApi", "SOFTWARE")
    }
    // "--capture" is treated the same as "--toggle".
    val toggle = "--toggle" in args || "--capture" in args
    // Null unless "--notes" is followed by a path to an existing file. An invalid path falls
    // through to a toggle or show intent.
    val notesFile = args.indexOf("--notes").takeIf { it >= 0 }
        ?.let { args.getOrNull(it + 1)?.let(::File)?.absoluteFile }
        ?.takeIf { it.isFile }
    // If an instance is already running, hand it the intent and quit.
    val intent = when {
        // A tab separates the verb from the path. The listener below splits on the first tab.
        notesFile != null -> "notes\t${notesFile.path}"
        toggle -> "toggle"
        else -> "show"
    }
    // Exits before any engine, store or network setup when another instance takes the intent.
    if (SingleInstance.forwardToRunning(intent)) {
        exitProcess(0)
    }
    // Load the native engine only once this process knows it is the one that stays.
    OrtBoot.start()

    // Started by the OS at login: stay hidden in the tray instead of putting a
    // surprise window on the screen.
    val startHidden = "--hidden" in args
    // The running app's path when it's installed; null in `gradlew run`, where there
    // is nothing stable to point the login item at (so it isn't offered there).
    val appPath = System.getProperty("jpackage.app-path")

    // A dev override, so the app can be pointed at a local backend.
    val origin = System.getenv("CYBETRA_API_URL")?.trimEnd('/')
        ?.takeIf { it.startsWith("http") } ?: "https://notes.example"

    // SupervisorJob keeps one failing task from cancelling the others. Dispatchers.Swing runs them
    // on the UI thread, so they may set window state directly.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    val store = FileStore()
    val api = HttpPadApi(origin, platformHttpClient())
    val pad = Pad(
        api = api,
        store = store,
        settings = SharedConfigSecretStore(),
        scope = scope,
        client = "desktop",
        onRemoteChange = {},
        files = DesktopFiles,
    )
    val signIn = SignIn(api, desktopDeviceLabel())
    val updater = Updater(origin, appPath, scope)
    val deviceKit = DesktopDeviceKit(onTrustedChanged = {}, updater = updater)
    val ads = Ads(api, scope, "desktop")
    val places = PinPlaces(store)
    DesktopBubble.load(store)
    DesktopReaction.load(store)
    // The reaction reads the stop key whenever a recording asks to stop.
    DesktopReaction.setStopKey {
        // An empty string when the hotkey isn't listening, so no unusable key is reported.
        pad.state.value.device.stopKey.takeIf { Hotkey.listening }.orEmpty()
    }

    val desktopNotes = DesktopNotes()
    // Dictation listens through the same microphone as the notes.
    val dictationSpeech = SherpaSpeech(
        provider = DesktopSherpa(File(appDataDir(), "models")),
        listenForDictation = { onAudio, onEnded -> desktopNotes.startDictation(onAudio, onEnded) },
        scope = scope,
    )
    val notes = Notes(
        ears = desktopNotes,
        download = WhisperDownload(File(appDataDir(), "models/whisper-base-v1")),
        store = store,
        scope = scope,
        openScreen = {},
        speech = dictationSpeech,
    )

    scope.launch { pad.start() }
    scope.launch { Handoffs.run(pad, places, store) }
    scope.launch(Dispatchers.IO) { updater.run() }
    // Register the login item once per install; the user can turn it off from the tray.
    if (appPath != null && store.get(KEY_AUTOSTART_SET) == null) {
        runCatching { Autostart.set(true, appPath) }
        store.put(KEY_AUTOSTART_SET, "1")
    }

    application {
        var visible by remember { mutableStateOf(!startHidden) }
        var focusPulse by remember { mutableIntStateOf(0) }
        var startScreen by remember { mutableStateOf<Screen>(Screen.Pad) }
        var autostart by remember { mutableStateOf(appPath != null && Autostart.isEnabled()) }
        val windowState = rememberWindowState(position = WindowPosition.Aligned(Alignment.Center), size = WINDOW)

        fun show(screen: Screen = Screen.Pad) {
            startScreen = screen
            // Reopen where it was left, or on the pointer's screen the first time.
            windowState.position = savedPosition(store) ?: popupPosition()
            visible = true
            // Bumped on every show so focus effects rerun even if nothing else changed.
            focusPulse += 1
            pad.requestSync()
        }

        fun toggleBox() {
            // Mid-recording the hotkey means "stop".
            if (DesktopReaction.stage.value is DesktopReaction.Stage.Recording) {
                DesktopReaction.stop()
            } else if (visible) {
                visible = false
            } else {
                show()
            }
        }

        val session by notes.session.collectAsState()
        LaunchedEffect(session) {
            // A notes session started while the box is hidden brings up the notes screen.
            if (session != null && !visible) show(Screen.Notes)
        }

        val ready by updater.ready.collectAsState()
        val trayState = rememberTrayState()
        // Any change to these keys cancels the pending delay. The update installs only after a
        // full two minutes hidden, with no notes session, while an update is ready.
        LaunchedEffect(ready, visible, session) {
            // Install a ready update quietly once the app has been left alone for a while.
            if (ready == null || visible || session != null) return@LaunchedEffect
            delay(QUIET_INSTALL_AFTER_MS)
            updater.installQuietly()
        }

        // The idea of the latest reply, and when it came, so a tray click can open it.
        var lastReply by remember { mutableStateOf<Pair<String, Long>?>(null) }
        LaunchedEffect(Unit) {
            Hotkey.register(scope) { toggleBox() }
            pad.replies.collect { id ->
                lastReply = id to System.currentTimeMillis()
                // Notifies only while the box is hidden. A visible box shows the reply itself.
                if (!visible) trayState.sendNotification(Notification("Cybetra", "New reply"))
            }
        }
        LaunchedEffect(Unit) {
            Hotkey.problems.collect { message ->
                trayState.sendNotification(Notification("Cybetra", message))
            }
        }

        ReactionWindows(pad, notes, appDataDir()) { id -> show(Screen.Open(id)) }
        FloatingBubbleWindow(pad, notes, { id -> show(Screen.Open(id)) }, { show() })

        val signedIn = pad.state.collectAsState().value.session != null
        LaunchedEffect(signedIn) {
            // Only in an installed build, and again each time the session is lost.
            if (!signedIn && appPath != null) {
                trayState.sendNotification(Notification("Cybetra", "Sign in at $origin/pad to sync your ideas."))
            }
        }
        LaunchedEffect(ready) {
            val fresh = ready ?: return@LaunchedEffect
            trayState.sendNotification(
                Notification("Cybetra ${fresh.version} is ready", "Update and restart from the tray menu."),
            )
        }
        LaunchedEffect(Unit) {
            // A notes file passed at launch takes precedence over "--hidden".
            if (notesFile != null) {
                show(Screen.Notes)
                notes.open(notesFile)
            } else if (!startHidden) {
                show()
            }
            // Intents forwarded by later launches.
            SingleInstance.listen { message ->
                when {
                    message == "toggle" -> toggleBox()
                    message.startsWith("notes\t") -> {
                        show(Screen.Notes)
                        notes.open(File(message.substringAfter('\t')))
                    }
                    else -> show()
                }
            }
        }

        val reactionStage by DesktopReaction.stage.collectAsState()
        val recording = reactionStage is DesktopReaction.Stage.Recording
        val stopKey = pad.state.collectAsState().value.device.stopKey
            .takeIf { Hotkey.listening }.orEmpty()
        val icon = painterResource("tray.png")

        Tray(
            icon = icon,
            state = trayState,
            tooltip = if (recording) buildString {
                append("Cybetra — recording")
                if (stopKey.isNotEmpty()) append(". Press $stopKey to stop.")
            } else "Cybetra — ${Hotkey.label}",
            // A click soon after a reply opens that reply's idea; otherwise the pad.
            onAction = {
                val reply = lastReply?.takeIf { System.currentTimeMillis() - it.second < REPLY_CLICK_MS }
                lastReply = null
                if (reply != null) show(Screen.Open(reply.first)) else show()
            },
            menu = {
                if (recording) {
                    Item(
                        if (stopKey.isNotEmpty()) "Stop recording   $stopKey" else "Stop recording",
                        onClick = { DesktopReaction.stop() },
                    )
                    Separator()
                }
                Item("New idea   ${Hotkey.label}", onClick = { show() })
                Item("Take notes…", onClick = { show(Screen.Notes) })
                Item("Open Cybetra on the web", onClick = { openBrowser("$origin/pad") })
                ready?.let { fresh ->
                    Item("Update to ${fresh.version} and restart", onClick = {
                        scope.launch { updater.installAndRestart(origin) }
                    })
                }
                Separator()
                if (appPath != null) {
                    CheckboxItem(
                        "Start at login",
                        checked = autostart,
                        onCheckedChange = { turnOn ->
                            Autostart.set(turnOn, appPath)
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
            transparent = Translucency.supported,
            resizable = false,
            alwaysOnTop = true,
        ) {
            LaunchedEffect(window) {
                // Hide when focus goes to another app, not when it moves to another of our windows.
                window.addWindowFocusListener(object : WindowAdapter() {
                    override fun windowLostFocus(e: WindowEvent) {
                        // Runs through the Swing dispatcher as a later task rather than inside the
                        // listener, so the check sees where focus ended up.
                        scope.launch { if (!ownWindowFocused(window)) visible = false }
                    }
                })
            }
            // Keyed on the counter, so every show() brings the window forward, even when it is
            // already visible.
            LaunchedEffect(focusPulse) {
                window.toFront()
                window.requestFocus()
            }
            DisposableEffect(window) {
                // Remember where the window was moved to.
                val moved = object : ComponentAdapter() {
                    override fun componentMoved(e: ComponentEvent) {
                        // Saved as "x,y" on every move, in the format savedPosition parses.
                        store.put(KEY_WINDOW_POS, "${window.x},${window.y}")
                    }
                }
                window.addComponentListener(moved)
                // Detaches the listener so a replaced window doesn't keep writing positions.
                onDispose { window.removeComponentListener(moved) }
            }
            CompositionLocalProvider(
                LocalWindowDragArea provides { content -> WindowDraggableArea { content() } },
            ) {
                CybetraApp(
                    pad = pad,
                    signIn = signIn,
                    deviceKit = deviceKit,
                    mode = Mode.Quick,
                    focusPulse = focusPulse,
                    startScreen = startScreen,
                    modifier = Modifier.fillMaxSize().then(
                        if (Translucency.supported) {
                            Modifier.clip(RoundedCornerShape(22.dp))
                                .border(1.dp, Color(0x22000000), RoundedCornerShape(22.dp))
                        } else {
                            Modifier.border(1.dp, Color(0x22000000))
                        },
                    ),
                    hide = { visible = false },
                    ads = ads,
                    pinIdea = { idea, x, y ->
                        places.set(idea.id, PinPlaces.onScreen(x - 24, y - 18))
                        scope.launch { pinIdea(pad, idea) }
                    },
                    notes = notes,
                )
            }
        }
    }
}

private fun popupPosition(): WindowPosition {
    val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val pointer = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
    // Picks the screen under the pointer, falling back to the default screen when the pointer
    // can't be read or lies on no screen.
    val device = env.screenDevices.firstOrNull {
        pointer != null && it.defaultConfiguration.bounds.contains(pointer)
    } ?: env.defaultScreenDevice
    val bounds = device.defaultConfiguration.bounds

    // On a 1920x1080 screen at 0,0 this gives x = (1920 - 680) / 2 = 620 and y = 1080 * 0.20 =
    // 216. Screen pixels are used directly as dp.
    return WindowPosition(
        x = (bounds.x + (bounds.width - WINDOW.width.value) / 2f).dp,
        y = (bounds.y + bounds.height * 0.20f).dp,
    )
}

private fun openBrowser(url: String) {
    // Errors from xdg-open are swallowed too, so a failed open does nothing.
    runCatching { Desktop.getDesktop().browse(URI(url)) }.onFailure {
        // Where the desktop API can't open it, ask xdg-open directly.
        runCatching { ProcessBuilder("xdg-open", url).start() }
    }
}

private fun ownWindowFocused(window: java.awt.Window): Boolean =
    java.awt.Window.getWindows().any {
        // Any other showing, focused window of the same class counts as ours, so focus moving
        // between our own windows doesn't hide the box.
        it !== window && it.isShowing && it.isFocused && it.javaClass == window.javaClass
    }

/**
 * Where the window last sat, or null when nothing is saved or the point now
 * lands on no screen.
 */
private fun savedPosition(store: FileStore): WindowPosition? {
    val saved = store.get(KEY_WINDOW_POS) ?: return null
    // Non-numeric parts are dropped, so "12,abc" leaves one part and is rejected by the size check
    // below.
    val parts = saved.split(",").mapNotNull { it.toIntOrNull() }
    if (parts.size != 2) return null
    val (x, y) = parts
    val onScreen = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .screenDevices.any { it.defaultConfiguration.bounds.contains(x + 40, y + 20) }
    return if (onScreen) WindowPosition(x.dp, y.dp) else null
}
