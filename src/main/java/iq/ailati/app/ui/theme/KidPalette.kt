package iq.ailati.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * لوحة ألوان للبيئة المرحة.
 * ألوان الهوية الرئيسية (teal/coral/…) تبقى ثابتة في [Brand].
 */
data class KidPalette(
    val key: String,
    val label: String,
    val primary: Color,
    val soft: Color,
    val deep: Color,
    val tiles: List<Color>,
    val nightPrimary: Color,
    val nightTiles: List<Color>,
)
