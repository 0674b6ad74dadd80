package iq.ailati.app.ui.theme

import androidx.compose.ui.graphics.Color

/** هوية أيلاتي (ثابتة لا تتبدّل بالطفل). */
object Brand {
    /**
     * Fixed brand colours that kid palettes and night mode never change.
     */
    val Teal = Color(0xFF1F7A8C)
    val Coral = Color(0xFFEF6F5E)
    val Sun = Color(0xFFF6B33B)
    val Orange = Color(0xFFF28C38)
    val Navy = Color(0xFF1E2A3A)
}
