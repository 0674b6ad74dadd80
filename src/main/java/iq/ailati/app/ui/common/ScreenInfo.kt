package iq.ailati.app.ui.common

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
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

/** صنف الشاشة لتحجيم الألعاب: هاتف أو لوح أو تلفاز. */
enum class ScreenClass { PHONE, TABLET, TV }

/** A TV by its ui mode, a tablet by the AdaptiveScreen info, else a phone. */
@Composable
fun screen(): ScreenClass {
    val mode = LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK
    return when {
        mode == Configuration.UI_MODE_TYPE_TELEVISION -> ScreenClass.TV
        LocalScreen.current.tablet -> ScreenClass.TABLET
        else -> ScreenClass.PHONE
    }
}
