package iq.ailati.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * This default applies when no AdaptiveScreen is above; any new value recomposes the whole
 * provided subtree.
 */
val LocalScreen = staticCompositionLocalOf { ScreenInfo(400.dp, 800.dp, false) }

/** Uniform scale factor by smallest width: tablets scale up, very small screens shrink slightly. */
private fun scaleFor(smallestWidthDp: Int): Float = when {
    // A non-positive or undefined width leaves scale unchanged.
    smallestWidthDp <= 0 -> 1.0f
    smallestWidthDp < 340 -> 0.90f   // compact: slight shrink so more content fits
    // The thresholds run largest first; otherwise 840 would match the 600 branch.
    smallestWidthDp >= 840 -> 1.35f  // large tablet / desktop
    smallestWidthDp >= 720 -> 1.28f  // landscape 10" tablet
    smallestWidthDp >= 600 -> 1.15f  // portrait tablet
    else -> 1.0f                     // phones unchanged
}

/**
 * Render [content] as if the device were larger/denser, so every screen scales up
 * WITHOUT each one needing manual work. We scale the DENSITY DOWN (dp→px up) paired
 * with a matching smaller ScreenInfo so all dp-based reads (density AND explicit
 * widthDp/heightDp) stay consistent → only the content enlarges.
 */
@Composable
fun AdaptiveScreen(content: @Composable () -> Unit) {
    val cfg = LocalConfiguration.current
    val base = LocalDensity.current
    val k = scaleFor(cfg.smallestScreenWidthDp)
    // Multiplying density by k makes each dp cover more pixels. For example, a density of 2.0 with
    // k 1.15 gives 2.3, so 100.dp draws as 230px instead of 200px. The font scale is held between
    // 0.85 and 1.3.
    val scaled = Density(base.density * k, base.fontScale.coerceIn(0.85f, 1.3f))
    val info = ScreenInfo(
        width = (cfg.screenWidthDp / k).dp,
        height = (cfg.screenHeightDp / k).dp,
        tablet = cfg.smallestScreenWidthDp >= 600,
    )
    CompositionLocalProvider(LocalDensity provides scaled, LocalScreen provides info) {
        content()
    }
}

/** Constrain a section to a readable width and center it. */
fun Modifier.readable(max: Dp = 720.dp): Modifier =
    this.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = max).fillMaxWidth()

/** Fill the available space, centered horizontally and capped at [max] width. */
fun Modifier.centeredPane(max: Dp): Modifier =
    this.fillMaxSize().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = max).fillMaxSize()

/** Full-size container that shows [content] in a top-centered pane at most [max] wide. */
@Composable
fun CenteredPane(max: Dp = 760.dp, content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(modifier = Modifier.centeredPane(max), content = content)
    }
}

/** Image height capped to a fraction of the screen — stops Image() from eating the whole view. */
@Composable
fun fitHeight(max: Dp, fraction: Float = 0.3f): Dp = minOf(max, LocalScreen.current.height * fraction)
