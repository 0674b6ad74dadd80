/*
 * Picks each display color from the given palette, using its night fields or fixed dark values
 * when night is true; getters recompute on every read.
 */
package iq.ailati.app.ui.theme

import androidx.compose.ui.graphics.Color

/** ألوان تتغيّر باللوحة والوضع الليلي. */
data class KidColors(val palette: KidPalette, val night: Boolean) {
    val primary: Color get() = if (night) palette.nightPrimary else palette.primary
    val tiles: List<Color> get() = if (night) palette.nightTiles else palette.tiles
    val background: Color get() = if (night) Color(0xFF121A26) else Color.White
    val surface: Color get() = if (night) Color(0xFF1B2533) else palette.soft
    /**
     * Ignores the palette in both modes.
     */
    val onBackground: Color get() = Color(if (night) 0xFFE6ECF2 else 0xFF1E2A3A)
}
