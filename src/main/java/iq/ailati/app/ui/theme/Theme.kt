/*
 * Defines the app's Compose theming: one Readex-based type scale shared by two Material 3 themes,
 * one for the child mode and one for the parent mode. Child screens pass a palette key and a night
 * flag to KidTheme, which looks up the palette in KidPalettes, builds a KidColors from it, and
 * derives a light or dark color scheme from that palette's fields. KidTheme publishes the
 * KidColors through LocalKidColors so content can read palette colors that the Material scheme
 * does not carry. ParentTheme uses fixed colors and the Brand values and provides no KidColors.
 */
package iq.ailati.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import iq.ailati.app.R

// ── الخطوط والأنماط (Readex) ──
val Readex = FontFamily(
    Font(R.font.readex_regular, FontWeight.Normal),
    Font(R.font.readex_semibold, FontWeight.SemiBold),
    Font(R.font.readex_bold, FontWeight.Bold),
)

/**
 * Line height defaults to 1.45 times the font size, truncated by toInt. For example, 17 gives
 * 24.65, which becomes 24.sp, and 13 gives 18.85, which becomes 18.sp. No call in AppTypography
 * passes lineHeight, so every style uses this ratio.
 */
private fun t(size: Int, weight: FontWeight = FontWeight.Normal,
              lineHeight: Int = (size * 1.45).toInt()) =
    TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = Readex,
        lineHeight = lineHeight.sp)

/**
 * Both KidTheme and ParentTheme pass this scale, so changing a size here changes it in both modes.
 */
val AppTypography = Typography(
    displayLarge = t(44, FontWeight.Bold),
    displayMedium = t(36, FontWeight.Bold),
    displaySmall = t(30, FontWeight.Bold),
    headlineLarge = t(28, FontWeight.Bold),
    headlineMedium = t(24, FontWeight.Bold),
    headlineSmall = t(21, FontWeight.SemiBold),
    titleLarge = t(20, FontWeight.SemiBold),
    titleMedium = t(17, FontWeight.SemiBold),
    titleSmall = t(15, FontWeight.SemiBold),
    bodyLarge = t(17),
    bodyMedium = t(15),
    bodySmall = t(13),
    labelLarge = t(15, FontWeight.SemiBold),
    labelMedium = t(13, FontWeight.SemiBold),
    labelSmall = t(12),
)

// ── ألوان كل مودوز ──
val KidPalettes = listOf(
    KidPalette(
        key = "blue", label = "أزرق",
        primary = Color(0xFF2F6FD6), deep = Color(0xFF1C4A96), soft = Color(0xFFE3EDFC),
        tiles = listOf(
            Color(0xFF2F6FD6), Color(0xFF4F8DF0), Color(0xFF3BB4E5),
            Color(0xFF5A7BE0), Color(0xFF2B9AC9), Color(0xFF6A8FD8)
        ),
        nightPrimary = Color(0xFF8DB4F5),
        nightTiles = listOf(
            Color(0xFF3B5E96), Color(0xFF41679F), Color(0xFF346E8C),
            Color(0xFF4A5C93), Color(0xFF2F6A82), Color(0xFF52648E)
        ),
    ),
    KidPalette(
        key = "sky", label = "سمائي",
        primary = Color(0xFF2BA6DE), deep = Color(0xFF1879A6), soft = Color(0xFFE2F4FC),
        tiles = listOf(
            Color(0xFF2BA6DE), Color(0xFF47C1E8), Color(0xFF5BB8D9),
            Color(0xFF3E9FD8), Color(0xFF63CBE0), Color(0xFF2E8FC2)
        ),
        nightPrimary = Color(0xFF7FD0F2),
        nightTiles = listOf(
            Color(0xFF2E6C88), Color(0xFF357A92), Color(0xFF3B7389),
            Color(0xFF346887), Color(0xFF3D7E8A), Color(0xFF2E617C)
        ),
    ),
    KidPalette(
        key = "pink", label = "وردي",
        primary = Color(0xFFE2558F), deep = Color(0xFFB0346A), soft = Color(0xFFFCE6EF),
        tiles = listOf(
            Color(0xFFE2558F), Color(0xFFF07FA9), Color(0xFFD77BC4),
            Color(0xFFEF8A8A), Color(0xFFE06AA9), Color(0xFFC77DD6)
        ),
        nightPrimary = Color(0xFFF49BC0),
        nightTiles = listOf(
            Color(0xFF8E4566), Color(0xFF9A5571), Color(0xFF8A5584),
            Color(0xFF975F5F), Color(0xFF8D4F71), Color(0xFF7F5689)
        ),
    ),
    KidPalette(
        key = "gray", label = "رصاصي",
        primary = Color(0xFF66727F), deep = Color(0xFF434C56), soft = Color(0xFFEDEFF2),
        tiles = listOf(
            Color(0xFF66727F), Color(0xFF7E8B99), Color(0xFF5E7D8C),
            Color(0xFF8A8F99), Color(0xFF6F8796), Color(0xFF7A7F8C)
        ),
        nightPrimary = Color(0xFFAEB7C2),
        nightTiles = listOf(
            Color(0xFF4A535D), Color(0xFF56606B), Color(0xFF4A5E68),
            Color(0xFF5B5F67), Color(0xFF52626C), Color(0xFF575C66)
        ),
    )
)

/**
 * The default applies only when no KidTheme encloses the reader, for example inside ParentTheme.
 * It uses index 1 with night off, the same palette that paletteOf falls back to. Because the local
 * is static, providing a new value recomposes the whole subtree under the provider.
 */
val LocalKidColors: ProvidableCompositionLocal<KidColors> =
    staticCompositionLocalOf { KidColors(KidPalettes[1], false) }

/**
 * A null or unmatched key falls back to index 1, the "sky" entry. Reordering KidPalettes therefore
 * changes this fallback and the default above. If two entries shared a key, only the first would
 * ever be found.
 */
fun paletteOf(key: String?): KidPalette =
    KidPalettes.firstOrNull { it.key == key } ?: KidPalettes[1]

/** يُلف كل شاشة داخل مودوز الطفل. */
@Composable
fun KidTheme(paletteKey: String?, night: Boolean, content: @Composable () -> Unit) {
    // KidTheme reads nightTiles[0], nightTiles[2] and tiles[2], so every palette needs at least
    // three tiles in each list. All four palettes have six.
    val pal = paletteOf(paletteKey)
    val kc = KidColors(pal, night)
    // The dark branch sets neither onPrimaryContainer nor surfaceVariant, so those keep
    // darkColorScheme's defaults. The light branch sets both from the palette.
    val scheme = if (night) darkColorScheme(
        primary = pal.nightPrimary,
        onPrimary = Color(0xFF0E1621),
        primaryContainer = pal.nightTiles[0],
        secondary = pal.nightTiles[2],
        background = kc.background,
        surface = kc.surface,
        onBackground = kc.onBackground,
        onSurface = kc.onBackground,
    ) else lightColorScheme(
        primary = pal.primary,
        onPrimary = Color.White,
        primaryContainer = pal.soft,
        onPrimaryContainer = pal.deep,
        secondary = pal.tiles[2],
        background = Color.White,
        surface = Color.White,
        surfaceVariant = pal.soft,
        onBackground = kc.onBackground,
        onSurface = kc.onBackground,
    )
    // The provider wraps MaterialTheme, so content sees the KidColors and the color scheme built
    // from the same palette and night flag.
    CompositionLocalProvider(LocalKidColors provides kc) {
        MaterialTheme(colorScheme = scheme, typography = AppTypography, content = content)
    }
}

/** مودوز الوالدين بألوان Brand. */
@Composable
fun ParentTheme(night: Boolean, content: @Composable () -> Unit) {
    // Only the night flag selects colors here; no palette key is involved, and secondary is
    // Brand.Coral in both branches.
    val scheme = if (night) darkColorScheme(
        primary = Color(0xFF7CC6D4),
        onPrimary = Color(0xFF07343D),
        primaryContainer = Color(0xFF1F4A55),
        secondary = Brand.Coral,
        background = Color(0xFF121A26),
        surface = Color(0xFF1B2533),
        surfaceVariant = Color(0xFF243142),
        onBackground = Color(0xFFE6ECF2),
        onSurface = Color(0xFFE6ECF2),
        error = Color(0xFFFF8A80),
    ) else lightColorScheme(
        primary = Brand.Teal,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE2F0F2),
        onPrimaryContainer = Color(0xFF0F4651),
        secondary = Brand.Coral,
        background = Color(0xFFF6F4F1),
        surface = Color.White,
        surfaceVariant = Color(0xFFF0ECE7),
        onBackground = Brand.Navy,
        onSurface = Brand.Navy,
        error = Color(0xFFC0392B),
    )
    // No LocalKidColors is provided, so kid-colored components placed here get the default sky day
    // colors unless an enclosing provider sets them.
    MaterialTheme(colorScheme = scheme, typography = AppTypography, content = content)
}
