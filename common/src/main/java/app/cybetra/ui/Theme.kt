package app.cybetra.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import app.cybetra.core.Appearance

/** The pad's colours. Views read them through [PadTheme.colors]; a pinned note lays its paper over them. */
data class PadColors(
    val canvas: Color,
    val faint: Color,
    val surface: Color,
    val accentText: Color,
    val ink: Color,
    val inkSoft: Color,
    val muted: Color,
    val tint: Color,
    val edge: Color,
    val hairline: Color,
    val accent: Color,
    val danger: Color,
    val substrate: Color,
    val dark: Boolean,
)

private val Light = PadColors(
    canvas = Color(0xFFFBFAF7), faint = Color(0xFFEEECE6), surface = Color(0xFFF4F2ED),
    accentText = Color(0xFFB35A1F), ink = Color(0xFF1F1D1A), inkSoft = Color(0xFF4A4640),
    muted = Color(0xFF8A857C), tint = Color(0xFFFFF1E4), edge = Color(0xFFE2DED6),
    hairline = Color(0xFFE9E6E0), accent = Color(0xFFE8772E), danger = Color(0xFFD64545),
    substrate = Color(0xFFFFFFFF), dark = false,
)

private val Dark = PadColors(
    canvas = Color(0xFF1C1B19), faint = Color(0xFF2A2926), surface = Color(0xFF242320),
    accentText = Color(0xFFF29A5C), ink = Color(0xFFF2EFE9), inkSoft = Color(0xFFCFCAC1),
    muted = Color(0xFF8F8A81), tint = Color(0xFF3A2C20), edge = Color(0xFF3A3834),
    hairline = Color(0xFF2F2D2A), accent = Color(0xFFF08A45), danger = Color(0xFFEF6B6B),
    substrate = Color(0xFF141312), dark = true,
)

val LocalPadColors = staticCompositionLocalOf { Light }

object PadTheme {
    val colors: PadColors
        @Composable @ReadOnlyComposable get() = LocalPadColors.current
}

/**
 * The pad's colours, light or dark as the system is, with Material's scheme made from them.
 * [appearance] holds the user's look choices; none of today's (private mode) changes a colour.
 */
@Composable
fun CybetraTheme(appearance: Appearance, content: @Composable () -> Unit) {
    val c = if (isSystemInDarkTheme()) Dark else Light
    val scheme = if (c.dark) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme = scheme.copy(
            primary = c.accent, onPrimary = Color.White, secondaryContainer = c.tint,
            background = c.canvas, onBackground = c.ink, surface = c.canvas, onSurface = c.ink,
            surfaceVariant = c.surface, onSurfaceVariant = c.inkSoft, outline = c.muted, outlineVariant = c.edge, error = c.danger,
        ),
    ) { CompositionLocalProvider(LocalPadColors provides c, content = content) }
}

/** A pinned note's paper: its background, edge and ink. */
data class Paper(val bg: Color, val edge: Color, val ink: Color)

private val papers = listOf(
    Paper(Color(0xFFFFF3B0), Color(0xFFE6CF5C), Color(0xFF4A3F10)),
    Paper(Color(0xFFFFDDE3), Color(0xFFE89AAA), Color(0xFF5A2330)),
    Paper(Color(0xFFDBF5D2), Color(0xFF8CCB7E), Color(0xFF1F4A1A)),
    Paper(Color(0xFFD9ECFF), Color(0xFF84B6E6), Color(0xFF17385A)),
    Paper(Color(0xFFEAE0FF), Color(0xFFA994E0), Color(0xFF35245E)),
    Paper(Color(0xFFFFE5CC), Color(0xFFE8A86A), Color(0xFF5A3312)),
)

/** The paper for the idea [id]: always the same one, so a note keeps its colour across restarts. */
fun paperFor(id: String): Paper = papers[Math.floorMod(id.hashCode(), papers.size)]

/** The floating bubble's colours. */
data class BubbleLook(
    val box: Color,
    val ink: Color,
    val muted: Color,
    val raised: Color,
    val onAccent: Color,
    val accent: Color,
    val live: Color,
    val line: Color,
)

/** The bubble's look: light or dark, its box as opaque as the device's [opacity] (0..1). */
fun bubbleLook(appearance: Appearance, dark: Boolean, opacity: Float): BubbleLook {
    val c = if (dark) Dark else Light
    return BubbleLook(
        box = (if (dark) Color(0xFF262523) else Color.White).copy(alpha = opacity.coerceIn(0f, 1f)),
        ink = c.ink,
        muted = c.muted,
        raised = if (dark) Color(0xFF383633) else Color(0xFFEFEDE8),
        onAccent = Color.White,
        accent = c.accent,
        live = Color(0xFFE5484D),
        line = c.ink.copy(alpha = 0.1f),
    )
}
