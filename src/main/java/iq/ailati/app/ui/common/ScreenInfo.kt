package iq.ailati.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * أبعاد الشاشة وكونها لوحاً، مع اشتقاق الوضع الأفقي والشاشة القصيرة (ارتفاع أقل من 480dp).
 */
data class ScreenInfo(val width: Dp, val height: Dp, val tablet: Boolean) {
    /**
     * A square screen counts as portrait, not landscape.
     */
    val landscape get() = width > height
    val short get() = height < 480.dp
}
