package app.beacon.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's colour roles; screens read them through [Beacon.colors]. */
@Immutable
data class BeaconColors(
    val ground: Color,
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val official: Color,
    val onOfficial: Color,
    val ink: Color,
    val inkMuted: Color,
    val inkSoft: Color,
    val surface: Color,
    val surfaceContainer: Color,
    val outline: Color,
    val hair: Color,
    val hairline: Color,
    val separator: Color,
    val mapRoad: Color,
    val freeFill: Color,
    val onFreeFill: Color,
    val success: Color,
    val error: Color,
    val danger: Color,
    val hint: Color,
    val waiting: Color,
    val body: Color,
    val bodyOnTone: Color,
    val muted: Color,
)

private val LightColors = BeaconColors(
    ground = Color(0xFFF6F7F9),
    primary = Color(0xFF1F5FD1),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD9E4FF),
    onPrimaryContainer = Color(0xFF0B2657),
    official = Color(0xFF6A3FD0),
    onOfficial = Color(0xFFFFFFFF),
    ink = Color(0xFF15202B),
    inkMuted = Color(0xFF56616D),
    inkSoft = Color(0xFF3C4753),
    surface = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFECEFF3),
    outline = Color(0xFFC5CCD4),
    hair = Color(0xFFD6DCE3),
    hairline = Color(0xFFE3E7EC),
    separator = Color(0xFFCDD3DA),
    mapRoad = Color(0xFFE1E5EA),
    freeFill = Color(0xFF23884C),
    onFreeFill = Color(0xFFFFFFFF),
    success = Color(0xFF23884C),
    error = Color(0xFFC62828),
    danger = Color(0xFFB3261E),
    hint = Color(0xFF65707C),
    waiting = Color(0xFF9A5800),
    body = Color(0xFF15202B),
    bodyOnTone = Color(0xFF2B3540),
    muted = Color(0xFF65707C),
)

private val DarkColors = BeaconColors(
    ground = Color(0xFF0E1116),
    primary = Color(0xFF8AB4FF),
    onPrimary = Color(0xFF07214D),
    primaryContainer = Color(0xFF1D3A6B),
    onPrimaryContainer = Color(0xFFD9E4FF),
    official = Color(0xFFBBA2FF),
    onOfficial = Color(0xFF210D55),
    ink = Color(0xFFE8ECF1),
    inkMuted = Color(0xFFA4AEB9),
    inkSoft = Color(0xFFC4CCD5),
    surface = Color(0xFF171B21),
    surfaceContainer = Color(0xFF20252C),
    outline = Color(0xFF444C57),
    hair = Color(0xFF343B44),
    hairline = Color(0xFF2B3139),
    separator = Color(0xFF3B434D),
    mapRoad = Color(0xFF2B3139),
    freeFill = Color(0xFF4CC27E),
    onFreeFill = Color(0xFF05230F),
    success = Color(0xFF62D394),
    error = Color(0xFFFF7A70),
    danger = Color(0xFFFF8A80),
    hint = Color(0xFF95A0AC),
    waiting = Color(0xFFFFB95C),
    body = Color(0xFFE8ECF1),
    bodyOnTone = Color(0xFFD3DAE2),
    muted = Color(0xFF95A0AC),
)

private val LocalBeaconColors = staticCompositionLocalOf { LightColors }

/** Material theme plus the Beacon colours, light or dark. */
@Composable
fun BeaconTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val c = if (darkTheme) DarkColors else LightColors
    val scheme = (if (darkTheme) darkColorScheme() else lightColorScheme()).copy(
        primary = c.primary, onPrimary = c.onPrimary,
        primaryContainer = c.primaryContainer, onPrimaryContainer = c.onPrimaryContainer,
        background = c.ground, onBackground = c.ink,
        surface = c.surface, onSurface = c.ink,
        surfaceVariant = c.surfaceContainer, onSurfaceVariant = c.inkMuted,
        surfaceContainer = c.surfaceContainer,
        outline = c.outline, outlineVariant = c.hair, error = c.error,
    )
    CompositionLocalProvider(LocalBeaconColors provides c) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

object Beacon {
    val colors: BeaconColors
        @Composable @ReadOnlyComposable get() = LocalBeaconColors.current
}

/** Spacing scale. */
object Space {
    val s1: Dp = 4.dp
    val s2: Dp = 8.dp
    val s3: Dp = 12.dp
    val s4: Dp = 16.dp
    val s5: Dp = 24.dp
    val s6: Dp = 32.dp
}
