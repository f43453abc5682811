package app.cybetra.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import app.cybetra.api.HttpPadApi
import app.cybetra.core.Ads
import app.cybetra.core.Pad
import app.cybetra.core.SignIn
import app.cybetra.core.notes.NoteSource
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.io.File
import java.net.URI
import kotlin.system.exitProcess

private val WINDOW = DpSize(680.dp, 620.dp)
private const val KEY_AUTOSTART_SET = "desktop.autostartSet"
internal const val KEY_WINDOW_POS = "desktop.windowPos"
/**
 * Five minutes, in milliseconds (300,000).
 */
private const val REPLY_CLICK_MS = 5 * 60_000L
/**
 * Two minutes, in milliseconds (120,000).
 */
internal const val QUIET_INSTALL_AFTER_MS = 2 * 60_000L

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
    // A second launch only hands its command to the running instance.
    if (SingleInstance.forwardToRunning(intent)) {
        exitProcess(0)
    }
    // Load the native engine only once this process knows it is the one that stays.
    OrtBoot.start()

    // Started by the OS at login: stay hidden in the tray instead of putting a
    // surprise window on the screen.
    val startHidden = "--hidden" in args
    // The running app's path when it's installed; null when run from the build, where there
    // is nothing stable to point the login item at (so it isn't offered there).
    val appPath = System.getProperty("jpackage.app-path")

    // A dev override, so the app can be pointed at a local backend.
    // A trailing slash is trimmed so "$origin/pad" never has a double slash; a value not starting
    // with "http" falls back to the default.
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
        secrets = SharedConfigSecretStore(),
        scope = scope,
        client = "desktop",
        onRemoteChange = {},
        files = DesktopFiles,
    )
    val signIn = SignIn(api, desktopDeviceLabel())
    val updater = Updater(origin, appPath, scope)
    val deviceKit = DesktopDeviceKit(::openBrowser, updater)
    val ads = Ads(api, scope, "desktop")
    val places = PinPlaces(store)
    DesktopBubble.load(store)
    DesktopReaction.load(store)
    // The reaction reads the stop key whenever a recording asks to stop.
    DesktopReaction.stopKey = {
        // An empty string when the hotkey isn't listening, so no unusable key is reported.
        pad.state.value.device.stopKey.takeIf { Hotkey.listening }.orEmpty()
    }

    val desktopNotes = DesktopNotes()
    // Dictation listens through the same microphone as the notes.
    val dictationSpeech = SherpaSpeech(
        provider = DesktopSherpa(File(appDataDir(), "models")),
        listenForDictation = { onAudio, onEnded -> desktopNotes.startCapture(NoteSource.Room, onAudio, onEnded) },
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
    // A failure here is swallowed, and the flag below is still written, so start-at-login is
    // never attempted again on later runs.
    if (appPath != null && store.get(KEY_AUTOSTART_SET) == null) {
        runCatching { Autostart.set(true, appPath) }
        store.put(KEY_AUTOSTART_SET, "1")
    }

    application {
        val visible = remember { mutableStateOf(!startHidden) }
        val focusPulse = remember { mutableIntStateOf(0) }
        val startScreen = remember { mutableStateOf<Screen>(Screen.Pad) }
        var autostart by remember { mutableStateOf(appPath != null && Autostart.isEnabled()) }
        // Opens where startup's showWindow places it, so no first centring moves it off the saved spot.
        val windowState = rememberWindowState(position = remember { savedPosition(store) ?: popupPosition() }, size = WINDOW)

        fun show(screen: Screen = Screen.Pad) = showWindow(windowState, store, pad, startScreen, visible, focusPulse, screen)

        val session = notes.session.collectAsState()
        LaunchedEffect(session.value) {
            // A notes session started while the box is hidden brings up the notes screen.
            showNotesIfIdle(notes, session, visible, windowState, store, pad, startScreen, focusPulse)
        }

        val ready = updater.ready.collectAsState()
        val trayState = rememberTrayState()
        // Any change to these keys cancels the pending delay. The update installs only after a
        // full two minutes hidden, with no notes session, while an update is ready.
        LaunchedEffect(ready.value, visible.value, session.value) {
            // Install a ready update quietly once the app has been left alone for a while.
            installQuietly(updater, ready, visible, session)
        }

        // The idea of the latest reply, and when it came, so a tray click can open it.
        val lastReply = remember { mutableStateOf<Pair<String, Long>?>(null) }
        LaunchedEffect(Unit) {
            watchReplies(pad, scope, visible, trayState, windowState, store, lastReply, startScreen, focusPulse)
        }
        LaunchedEffect(Unit) { forwardNotices(trayState) }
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
            notifyEverywhere(signedIn, appPath, store, origin, trayState)
        }
        LaunchedEffect(ready.value) { notifyUpdateReady(updater, trayState, ready) }
        LaunchedEffect(Unit) {
            // Handles intents forwarded by later launches; a notes file passed at launch takes
            // precedence over "--hidden".
            startup(appPath, notesFile, notes, startHidden, visible, windowState, store, pad, startScreen, focusPulse)
        }

        val reactionStage by DesktopReaction.stage.collectAsState()
        val recording = reactionStage is DesktopReaction.Stage.Recording
        val stopKey = pad.state.collectAsState().value.device.stopKey
            .takeIf { Hotkey.listening }.orEmpty()

        Tray(
            icon = painterResource("tray.png"),
            state = trayState,
            tooltip = if (recording) buildString {
                append("Cybetra — recording")
                if (stopKey.isNotEmpty()) append(". Press $stopKey to stop.")
            } else "Cybetra — ${Hotkey.label}",
            // A click soon after a reply opens that reply's idea; otherwise the pad.
            onAction = {
                val reply = lastReply.value?.takeIf { System.currentTimeMillis() - it.second < REPLY_CLICK_MS }
                lastReply.value = null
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
                ready.value?.let { fresh ->
                    Item("Update to ${fresh.version} and restart", onClick = {
                        scope.launch { openAppsPageIfNotReady(updater, origin) }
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
            onCloseRequest = { visible.value = false },
            state = windowState,
            visible = visible.value,
            title = "Cybetra",
            icon = painterResource("tray.png"),
            undecorated = true,
            transparent = Translucency.supported,
            resizable = false,
            alwaysOnTop = true,
        ) {
            // Hide when focus goes to another app, not when it moves to another of our windows.
            LaunchedEffect(window) { watchWindowFocus(this@Window, scope, visible) }
            // Keyed on the counter, so every show() brings the window forward, even when it is
            // already visible.
            LaunchedEffect(focusPulse.intValue) { focusWindow(this@Window) }
            DisposableEffect(window) {
                // Remember where the window was moved to.
                val positionSaver = WindowPositionSaver(this@Window, store)
                window.addComponentListener(positionSaver)
                // Detaches the listener so a replaced window doesn't keep writing positions.
                WindowListenerDisposable(this@Window, positionSaver)
            }
            CompositionLocalProvider(
                LocalWindowDragArea provides { content -> WindowDraggableArea { content() } },
            ) {
                CybetraApp(
                    pad = pad,
                    signIn = signIn,
                    deviceKit = deviceKit,
                    mode = Mode.Quick,
                    focusPulse = focusPulse.intValue,
                    startScreen = startScreen.value,
                    modifier = Modifier.fillMaxSize().then(
                        if (Translucency.supported) {
                            Modifier.clip(RoundedCornerShape(22.dp))
                                .border(1.dp, Color(0x22000000), RoundedCornerShape(22.dp))
                        } else {
                            Modifier.border(1.dp, Color(0x22000000))
                        },
                    ),
                    hide = { visible.value = false },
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

/** Shows the box on [screen]; also what the tray, the hotkey, forwarded launches and notices call. */
internal fun showWindow(
    windowState: WindowState,
    store: FileStore,
    pad: Pad,
    startScreen: MutableState<Screen>,
    visible: MutableState<Boolean>,
    focusSignal: MutableIntState,
    screen: Screen = Screen.Pad,
) {
    startScreen.value = screen
    // Reopen where it was left, or on the pointer's screen the first time.
    windowState.position = savedPosition(store) ?: popupPosition()
    visible.value = true
    // Bumped on every show so focus effects rerun even if nothing else changed.
    focusSignal.intValue += 1
    pad.requestSync()
}

internal fun toggleBox(
    visible: MutableState<Boolean>,
    windowState: WindowState,
    store: FileStore,
    pad: Pad,
    startScreen: MutableState<Screen>,
    focusSignal: MutableIntState,
) {
    // Mid-recording the hotkey means "stop".
    if (DesktopReaction.stage.value is DesktopReaction.Stage.Recording) {
        DesktopReaction.stop()
    } else if (visible.value) {
        // Hiding does not request a sync; only show() does.
        visible.value = false
    } else {
        showWindow(windowState, store, pad, startScreen, visible, focusSignal)
    }
}

// For callers that name no start screen: the box opens on the pad.
internal fun showWindow(windowState: WindowState, store: FileStore, pad: Pad, visible: MutableState<Boolean>, focusSignal: MutableIntState) =
    showWindow(windowState, store, pad, mutableStateOf<Screen>(Screen.Pad), visible, focusSignal)

internal fun toggleBox(visible: MutableState<Boolean>, windowState: WindowState, store: FileStore, pad: Pad, focusSignal: MutableIntState) =
    toggleBox(visible, windowState, store, pad, mutableStateOf<Screen>(Screen.Pad), focusSignal)

/**
 * Top-left on-screen spot for the popup: horizontally centred on the screen
 * the cursor is on (or the primary), a fifth of the way down vertically.
 */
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

/** Opens the URL in the default browser, falling back to xdg-open. */
internal fun openBrowser(url: String) {
    // Errors from xdg-open are swallowed too, so a failed open does nothing.
    runCatching { Desktop.getDesktop().browse(URI(url)) }.onFailure {
        // Where the desktop API can't open it, ask xdg-open directly.
        runCatching { ProcessBuilder("xdg-open", url).start() }
    }
}

internal fun ownWindowFocused(window: java.awt.Window): Boolean =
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
    // The probe is 40 right and 20 down from the saved top-left corner, so a saved "100,50" is
    // kept only if some screen contains (140, 70); otherwise show() falls back to popupPosition().
    val onScreen = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .screenDevices.any { it.defaultConfiguration.bounds.contains(x + 40, y + 20) }
    return if (onScreen) WindowPosition(x.dp, y.dp) else null
}
