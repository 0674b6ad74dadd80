/*
 * Paints a full-screen decorative background: a vertical gradient, then translucent shapes placed
 * in units scaled from the canvas size, so the pattern stretches to any screen. The shapes are
 * circles, a star, a ring, rounded squares and a heart. Shape colours cycle through the theme's
 * tile list with one shared alpha. The two private helpers build closed star and heart paths
 * centred on a given point.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import iq.ailati.app.ui.theme.LocalKidColors
import kotlin.math.cos
import kotlin.math.sin

/**
 * خلفية ملوّنة: تدرّج عمودي وأشكال هندسية شفّافة من ألوان البلاطات،
 * وشفافيتها أعلى في الوضع الليلي.
 */
@Composable
fun KidBackground(modifier: Modifier = Modifier) {
    val kc = LocalKidColors.current
    Canvas(modifier.fillMaxSize()) {
        // تدرّج عمودي: السطح ثم الخلفية ثم السطح.
        drawRect(
            Brush.verticalGradient(
                listOf(kc.surface, kc.background, kc.background, kc.surface),
            ),
        )
        // Positions use two scales: u is one sixth of the shorter side and colW one sixth of the
        // width, so on 1200×600 u is 100 and colW is 200.
        val u = minOf(size.width, size.height) / 6f // "وحدة" توزيع الأشكال
        val colW = size.width / 6f
        val alpha = if (kc.night) 0.30f else 0.13f
        // Indices wrap modulo the tile count, so a list shorter than six repeats colours; an empty
        // tile list makes the modulo throw.
        fun tile(i: Int) = kc.tiles[i % kc.tiles.size].copy(alpha = alpha)

        // أعلى الشاشة: دائرة، نجمة، حلقة، مربّع مُدوَّر مائل.
        drawCircle(tile(0), radius = u * 0.95f, center = Offset(colW * 0.2f, u * 0.3f))
        drawPath(starPath(colW * 2.1f, u * 0.75f, u * 0.34f), tile(1))
        drawCircle(
            tile(2), radius = u * 0.32f, center = Offset(colW * 3.6f, u * 0.5f),
            style = Stroke(width = u * 0.12f),
        )
        // The pivot sits near the square's middle, so the 16° turn tilts it roughly in place
        // rather than swinging it across the screen.
        rotate(16f, Offset(colW * 5.2f, u * 0.9f)) {
            drawRoundRect(
                tile(3), topLeft = Offset(colW * 4.75f, u * 0.45f),
                size = Size(u * 0.9f, u * 0.9f), cornerRadius = CornerRadius(u * 0.26f),
            )
        }
        // أسفل الشاشة: دائرة كبيرة وقلب.
        val h = size.height
        // The centre is only 0.2u above the bottom edge, so most of this circle falls off-canvas
        // and shows as a corner arc.
        drawCircle(tile(4), radius = u * 1.1f, center = Offset(colW * 5.9f, h - u * 0.2f))
        drawPath(heartPath(colW * 3.9f, h - u * 0.85f, u * 0.30f), tile(5))
        // نقطتان صغيرتان تكملان النقش.
        drawCircle(tile(1), radius = u * 0.20f, center = Offset(colW * 2.4f, h - u * 0.5f))
        drawCircle(tile(1), radius = u * 0.20f, center = Offset(colW * 2.0f, h - u * 1.0f))
        // مربّع مُدوَّر مائل في اليسار.
        rotate(-14f, Offset(colW * 0.7f, h - u * 0.8f)) {
            drawRoundRect(
                tile(2), topLeft = Offset(colW * 0.25f, h - u * 1.25f),
                size = Size(u * 0.9f, u * 0.9f), cornerRadius = CornerRadius(u * 0.26f),
            )
        }
    }
}

private fun starPath(cx: Float, cy: Float, r: Float): Path {
    val path = Path()
    // The ten vertices are 36° apart, starting straight up at −π/2. They alternate between the
    // outer radius r and the inner radius r/2, giving five points.
    repeat(10) { i ->
        val rr = if (i % 2 == 0) r else r * 0.5f
        val a = -Math.PI / 2 + i * Math.PI / 5
        val x = cx + (rr * cos(a)).toFloat()
        val y = cy + (rr * sin(a)).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

private fun heartPath(cx: Float, cy: Float, r: Float): Path {
    val path = Path()
    // The path starts at the bottom tip and runs through two mirror-image cubics that meet at the
    // top notch, cy − 0.4r.
    path.moveTo(cx, cy + r * 0.9f)
    path.cubicTo(cx - r * 1.5f, cy - r * 0.1f, cx - r * 0.75f, cy - r * 1.2f, cx, cy - r * 0.4f)
    path.cubicTo(cx + r * 0.75f, cy - r * 1.2f, cx + r * 1.5f, cy - r * 0.1f, cx, cy + r * 0.9f)
    path.close()
    return path
}
