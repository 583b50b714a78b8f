/*
 * Defines the app's palette, a light and a dark Material 3 color scheme built from it, and a type
 * scale, with AlvizoTheme wrapping content in MaterialTheme. AlvizoTheme picks the dark scheme
 * when darkTheme is true, which defaults to the system setting. It also colors the system status
 * bar with the chosen scheme's primary color. The named colors are public so screens can use them
 * directly, while the two schemes are private and reached only through AlvizoTheme.
 */
package alvizo.pewang.company.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Shared palette: the light scheme maps these names onto Material roles, and the dark scheme
 * reuses some of them next to its own darker values.
 */
val Forest = Color(0xFF1F4D3A)
val ForestDeep = Color(0xFF16382B)
val ForestSoft = Color(0xFF2E6B52)
val Orange = Color(0xFFC45C26)
val OrangeDeep = Color(0xFF9A3F12)
val OrangeSoft = Color(0xFFE08A4C)
val OrangeMist = Color(0xFFF4DCC8)
val Cream = Color(0xFFF6F1E8)
val Paper = Color(0xFFFFFBF5)
val Ink = Color(0xFF1C1917)
val InkSoft = Color(0xFF57534E)
val Line = Color(0xFFE7E0D4)
val Danger = Color(0xFFB42318)
val Amber = Color(0xFFB45309)
val Success = Color(0xFF15803D)

/**
 * Orange is primary and Forest is secondary here. surfaceTint is transparent in both schemes, so
 * elevated surfaces keep their plain surface color instead of taking on a primary tint.
 */
private val LightColors = lightColorScheme(
    primary = Orange,
    onPrimary = Color.White,
    primaryContainer = OrangeMist,
    onPrimaryContainer = OrangeDeep,
    secondary = Forest,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD7E8DE),
    onSecondaryContainer = ForestDeep,
    tertiary = OrangeSoft,
    onTertiary = OrangeDeep,
    background = Cream,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEEE6D8),
    onSurfaceVariant = InkSoft,
    surfaceTint = Color.Transparent,
    error = Danger,
    onError = Color.White,
    outline = Line,
    outlineVariant = Color(0xFFEDE6DA),
)

private val DarkColors = darkColorScheme(
    primary = OrangeSoft,
    onPrimary = Color(0xFF3A1A08),
    primaryContainer = OrangeDeep,
    onPrimaryContainer = OrangeMist,
    secondary = Color(0xFF8FCBB0),
    onSecondary = ForestDeep,
    secondaryContainer = Forest,
    onSecondaryContainer = Color(0xFFD7E8DE),
    background = Color(0xFF1A1410),
    onBackground = Color(0xFFF5F0E8),
    surface = Color(0xFF241C16),
    onSurface = Color(0xFFF5F0E8),
    surfaceVariant = Color(0xFF332820),
    onSurfaceVariant = Color(0xFFC9C2B6),
    surfaceTint = Color.Transparent,
    error = Color(0xFFF97066),
    onError = Color.White,
    outline = Color(0xFF4A3C32),
)

/**
 * Only these six text styles are set, and every other Material style keeps its library default.
 */
val Typography = Typography(
    headlineMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 24.sp),
    bodyLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
)

@Composable
fun AlvizoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val scheme = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // Previews run in edit mode, where the view's context is not an Activity, so the cast and the
    // window changes are skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the status bar follows the scheme
        // whenever darkTheme changes.
        SideEffect {
            val window = (view.context as Activity).window
            // False requests light status bar icons, which are drawn over the primary color set on
            // the next line.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            window.statusBarColor = scheme.primary.toArgb()
        }
    }
    MaterialTheme(colorScheme = scheme, typography = Typography, content = content)
}
