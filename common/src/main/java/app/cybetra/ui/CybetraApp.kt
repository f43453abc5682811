/*
 * Lays out the app's box: a header row, wrapped by LocalWindowDragArea, with back, title, Notes,
 * Settings and hide buttons, then a body that shows sign-in until the pad's state has a session
 * and after that the screen held in local state. The pad's state flow drives the theme, titles and
 * settings; views move between screens by setting that local state, and actions on the pad run in
 * coroutines from the composition's scope. The plain-text form of an idea and the keys offered to
 * stop a recording live here too.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.api.ApiException
import app.cybetra.core.Ads
import app.cybetra.core.AppUpdates
import app.cybetra.core.Idea
import app.cybetra.core.Pad
import app.cybetra.core.PadState
import app.cybetra.core.SignIn
import app.cybetra.core.UpdateStatus
import app.cybetra.core.notes.Notes
import kotlinx.coroutines.launch

/** Quick: the pop-up box, which Escape and its close button hide. Full: a window of its own, which stays. */
enum class Mode { Quick, Full }

/** What the box shows. */
sealed interface Screen {
    data object Pad : Screen
    data object Notes : Screen
    /**
     * Holds only the idea's id, so the title and the view look the idea up in the current state.
     */
    data class Open(val id: String) : Screen
    data object Settings : Screen
}

/** Wraps the box's header; the desktop makes it drag the undecorated window. */
val LocalWindowDragArea = staticCompositionLocalOf<@Composable (content: @Composable () -> Unit) -> Unit> {
    { content -> content() }
}

/** An idea as plain text, for the clipboard or a drag: its body, then the links of its uploaded files. */
fun shareText(idea: Idea): String {
    // Only http and https paths count as links; other attachments are left out.
    val links = idea.attachments.map { it.path }.filter { it.startsWith("http://") || it.startsWith("https://") }
    // Empty parts are dropped: a body " Plan " with two links gives "Plan", a blank line, then the
    // links one per line; with no body only the links remain, with no gap.
    return listOf(idea.body.trim(), links.joinToString("\n")).filter { it.isNotEmpty() }.joinToString("\n\n")
}

/** The function keys a recording can be stopped with. */
internal val STOP_KEYS = (1..12).map { "F$it" }

/**
 * The Cybetra box: sign-in, then the pad (new idea + the ideas), an opened idea, the notes and
 * settings. Every [focusPulse] (a show) sends it to [startScreen] and focuses the new-idea field.
 * [pinIdea] gets the idea and the pointer's screen position, where its note goes.
 */
@Composable
fun CybetraApp(
    pad: Pad,
    signIn: SignIn,
    deviceKit: DeviceKit,
    mode: Mode = Mode.Quick,
    focusPulse: Int = 0,
    startScreen: Screen = Screen.Pad,
    modifier: Modifier = Modifier,
    hide: () -> Unit = {},
    ads: Ads? = null,
    pinIdea: (Idea, Int, Int) -> Unit = { _, _, _ -> },
    notes: Notes? = null,
) {
    val state by pad.state.collectAsState()
    // Starts on startScreen and goes back to it whenever startScreen changes or focusPulse ticks,
    // which is how each show resets the box.
    var screen by remember { mutableStateOf(startScreen) }
    LaunchedEffect(startScreen, focusPulse) { screen = startScreen }
    // Remembered at this level so it outlives PadView leaving the composition while another screen
    // shows.
    val draft = remember { Draft() }
    val quick = mode == Mode.Quick
    CybetraTheme(state.appearance) {
        val c = PadTheme.colors
        // Escape hides only in Quick mode; in Full the handler returns false and the key goes on
        // to the content.
        Column(
            modifier.background(c.canvas).onPreviewKeyEvent { e ->
                (quick && e.type == KeyEventType.KeyDown && e.key == Key.Escape).also { if (it) hide() }
            },
        ) {
            // The header goes through the drag-area wrapper, which by default just draws it.
            LocalWindowDragArea.current {
                Row(
                    Modifier.fillMaxWidth().background(c.surface).height(44.dp).padding(start = 6.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Signed out counts as home, so there is no back button and the title is
                    // "Cybetra" whatever screen is held.
                    val home = screen == Screen.Pad || state.session == null
                    if (!home) IconButton({ screen = Screen.Pad }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.inkSoft) }
                    else Spacer(Modifier.width(10.dp))
                    // An opened idea is titled by its headline, or "Idea" once it is no longer in
                    // the list; Settings falls to the else branch since Pad is always home.
                    val title = if (home) "Cybetra" else when (val s = screen) {
                        is Screen.Open -> state.ideas.find { it.id == s.id }?.headline ?: "Idea"
                        Screen.Notes -> "Notes"
                        else -> "Settings"
                    }
                    Text(
                        title, Modifier.weight(1f), color = c.ink, fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Notes and Settings are offered only when signed in, and Notes only when a
                    // Notes was given.
                    if (state.session != null) {
                        if (notes != null) IconButton({ screen = Screen.Notes }) { Icon(notesIcon, "Notes", tint = c.inkSoft) }
                        IconButton({ screen = Screen.Settings }) { Icon(Icons.Filled.Settings, "Settings", tint = c.inkSoft) }
                    }
                    // Only the pop-up box has a close button; a full window stays open.
                    if (quick) IconButton(hide) { Icon(Icons.Filled.Close, "Hide", tint = c.inkSoft) }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // With no session, sign-in shows whatever screen is held; signing in then reveals
                // that screen.
                if (state.session == null) {
                    SignInView(pad, signIn, deviceKit)
                } else when (val s = screen) {
                    Screen.Pad -> PadView(pad, state, deviceKit, draft, focusPulse, ads, { screen = Screen.Open(it) }, pinIdea)
                    is Screen.Open -> OpenView(pad, state, s.id, deviceKit, pinIdea)
                    // Without a Notes object this screen shows nothing.
                    Screen.Notes -> if (notes != null) NotesScreen(notes = notes, pad = pad, onOpenIdea = { id -> screen = Screen.Open(id) })
                    Screen.Settings -> SettingsView(pad, state, deviceKit)
                }
            }
        }
    }
}

/**
 * Two steps in one form: send a code to the e-mail, then verify the code and hand the result to
 * the pad. sent picks the step, busy keeps the button off while a request runs, and error shows
 * the last failure.
 */
@Composable
private fun SignInView(pad: Pad, signIn: SignIn, deviceKit: DeviceKit) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sign in to keep your ideas everywhere", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The e-mail field is locked once a code is sent; "Use another e-mail" unlocks it.
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), enabled = !sent, singleLine = true, label = { Text("E-mail") })
        if (sent) {
            Text("We sent a code to $email.", color = c.inkSoft, fontSize = 13.sp)
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Code") })
        }
        error?.let { Text(it, color = c.danger, fontSize = 13.sp) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // sent is set on success in both steps; after a good verify the pad gains a session
            // and the box leaves this view.
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // The server's refusals carry a message for the user; anything else is the connection.
                        runCatching { if (!sent) signIn.sendCode(email.trim()) else pad.signIn(signIn.verify(email.trim(), code.trim())) }
                            .onSuccess { sent = true }
                            .onFailure { error = (it as? ApiException)?.message ?: "Can't reach Cybetra. Try again in a moment." }
                        // Cleared after success or failure alike, so the button always comes back.
                        busy = false
                    }
                },
                enabled = !busy && if (sent) code.isNotBlank() else '@' in email,
            ) { Text(if (sent) "Sign in" else "Send code") }
            // Going back keeps the e-mail but clears the code and any error.
            if (sent) TextButton({ sent = false; code = ""; error = null }) { Text("Use another e-mail") }
        }
        Text(deviceKit.storageNote, color = c.muted, fontSize = 12.sp)
    }
}

/**
 * Settings for this device: private mode, then the floating bubble, a reaction recording, the stop
 * key and updates, each of those only when the device kit offers it, then the version and
 * sign-out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsView(pad: Pad, state: PadState, deviceKit: DeviceKit) {
    val c = PadTheme.colors
    val scope = rememberCoroutineScope()
    // A local composable so every switch row shares one layout: title and hint on the left, the
    // switch on the right.
    @Composable
    fun Setting(title: String, hint: String, on: Boolean, change: (Boolean) -> Unit) =
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = c.ink, fontSize = 14.sp)
                Text(hint, color = c.muted, fontSize = 12.sp)
            }
            Switch(on, change)
        }
    Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The switch shows the pad's state, so it turns over once the pad's setting changes; the
        // device kit is told straight away.
        Setting("Private mode", "Keeps your ideas off the screen, for sharing it.", state.appearance.privateMode) { on ->
            deviceKit.setPrivateScreen(on)
            scope.launch { pad.setPrivateMode(on) }
        }
        if (deviceKit.canFloat) {
            // The kit's flag isn't observable, so the switch keeps its own copy.
            var floating by remember { mutableStateOf(deviceKit.isFloating) }
            Setting("Floating bubble", "A bubble on the screen's edge: capture, screenshots, notes.", floating) {
                deviceKit.isFloating = it
                floating = it
            }
        }
        if (deviceKit.canRecordReaction) OutlinedButton({ deviceKit.recordReaction() }) { Text("Record a reaction") }
        // Only devices stopped by a function key get the picker; the chip matching the stored stop
        // key shows as selected, and tapping another saves it through the pad.
        if (deviceKit.stopControl == StopControl.FunctionKey) {
            Column {
                Text("Stop key", color = c.ink, fontSize = 14.sp)
                Text("Press it anywhere to stop a recording.", color = c.muted, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (key in STOP_KEYS) {
                        FilterChip(key == state.device.stopKey, { scope.launch { pad.setStopKey(key) } }, { Text(key) })
                    }
                }
            }
        }
        // No update section when the kit has no updates.
        deviceKit.updates?.let { UpdatesSetting(it) }
        Text("Cybetra ${deviceKit.appVersion}", color = c.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(state.session?.email.orEmpty(), Modifier.weight(1f), color = c.inkSoft, fontSize = 13.sp)
            OutlinedButton({ scope.launch { pad.signOut() } }) { Text("Sign out") }
        }
    }
}

/**
 * Shows the update status as a line of text with the action that fits it: install when ready;
 * check when idle, up to date or failed; nothing while checking, downloading, installing or
 * managed.
 */
@Composable
private fun UpdatesSetting(updates: AppUpdates) {
    val c = PadTheme.colors
    val status by updates.status.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Updates", color = c.ink, fontSize = 14.sp)
        // Idle shows no line; Ready adds the release notes on a new line when there are any.
        val said = when (val s = status) {
            UpdateStatus.Idle -> null
            UpdateStatus.Checking -> "Checking…"
            is UpdateStatus.UpToDate -> "Cybetra is up to date."
            is UpdateStatus.Downloading -> "Downloading ${s.version}…"
            is UpdateStatus.Ready -> listOfNotNull("Cybetra ${s.version} is ready.", s.notes).joinToString("\n")
            UpdateStatus.Installing -> "Installing…"
            is UpdateStatus.Failed -> "The update failed: ${s.message}"
            is UpdateStatus.Managed -> s.message
        }
        said?.let { Text(it, color = c.muted, fontSize = 12.sp) }
        when (status) {
            is UpdateStatus.Ready -> Button(updates::install) { Text("Install and restart") }
            UpdateStatus.Idle, is UpdateStatus.UpToDate, is UpdateStatus.Failed -> OutlinedButton(updates::check) { Text("Check for updates") }
            else -> Unit
        }
    }
}
