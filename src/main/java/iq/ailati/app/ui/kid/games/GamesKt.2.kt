package iq.ailati.app.ui.kid.games

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Content
import iq.ailati.app.ui.common.Loading
import iq.ailati.app.ui.kid.asLong
import iq.ailati.app.ui.kid.asText
import iq.ailati.app.ui.kid.field
import iq.ailati.app.ui.kid.loadBitmap
import kotlinx.coroutines.delay

@Composable
private fun PuzzleGame(c: Content, onWin: (Int) -> Unit) {
    val ctx = LocalContext.current
    val cfg = c.game?.config
    // Piece count may arrive as text or as a number. Unlisted counts fall back to a 2×2 grid, so
    // 12 gives 4 columns by 3 rows and 5 gives 2 by 2.
    val tiles = (asText(field(cfg, "pieces"))?.toIntOrNull() ?: asLong(field(cfg, "pieces"))?.toInt() ?: 4)
        .let { when (it) { 6 -> 3 to 2; 9 -> 3 to 3; 12 -> 4 to 3; else -> 2 to 2 } }   // (cols, rows)
    val (cols, rows) = tiles
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var missing by remember { mutableStateOf(false) }
    LaunchedEffect(c.id) {
        val media = m(c, asLong(field(cfg, "image"))) ?: c.media ?: c.thumbnail
        source = loadBitmap(ctx, media)
        missing = source == null
    }
    // Shows Loading until the load finishes, and Unsupported only when it finished without a
    // bitmap.
    val src = source ?: return if (missing) Unsupported() else Loading()
    val total = cols * rows
    // order[pos] is the piece shown in slot pos; reshuffled per content id and never already solved
    var order by remember(c.id) { mutableStateOf((0 until total).shuffled().let { if (it == (0 until total).toList()) it.reversed() else it }) }
    var selected by remember { mutableStateOf<Int?>(null) }
    var moves by remember { mutableIntStateOf(0) }
    val solved = order == (0 until total).toList()

    // Star rating by swaps: at most 2×total gives 3, at most 4×total gives 2, otherwise 1. With 9
    // pieces, 18 moves earn 3 stars and 36 earn 2.
    LaunchedEffect(solved) { if (solved) { Sfx.play(Sfx.S.SUCCESS); delay(900); val st = if (moves <= total * 2) 3 else if (moves <= total * 4) 2 else 1; onWin(st) } }

    val img = remember(src) { src.asImageBitmap() }
    val accent = MaterialTheme.colorScheme.primary
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Canvas(
            Modifier.aspectRatio(src.width.toFloat() / src.height).fillMaxSize().clip(RoundedCornerShape(18.dp)).pointerInput(cols, rows, solved) {
                detectTapGestures { p ->
                    if (solved) return@detectTapGestures
                    // The clamp keeps a tap exactly on the right or bottom edge inside the last
                    // column or row.
                    val col = (p.x * cols / size.width).toInt().coerceIn(0, cols - 1)
                    val row = (p.y * rows / size.height).toInt().coerceIn(0, rows - 1)
                    val pos = row * cols + col
                    val sel = selected
                    if (sel == null) { selected = pos; Sfx.play(Sfx.S.TAP) }
                    else {
                        // Tapping the selected slot again only deselects it and costs no move.
                        if (sel != pos) { val mut = order.toMutableList().also { java.util.Collections.swap(it, sel, pos) }; order = mut; moves++; Sfx.play(Sfx.S.POP) }
                        selected = null
                    }
                }
            },
        ) {
            val tw = size.width / cols
            val th = size.height / rows
            // The source region is in bitmap pixels, while the tile is in canvas pixels. drawImage
            // scales between them.
            val sx = src.width.toFloat() / cols
            val sy = src.height.toFloat() / rows
            for (pos in 0 until total) {
                val piece = order[pos]
                val dx = (pos % cols) * tw
                val dy = (pos / cols) * th
                // draw the piece's source region into the tile slot
                val from = Rect((piece % cols) * sx, (piece / cols) * sy, (piece % cols) * sx + sx, (piece / cols) * sy + sy)
                drawImage(img, srcOffset = IntOffset(from.left.toInt(), from.top.toInt()), srcSize = IntSize(from.width.toInt(), from.height.toInt()),
                    dstOffset = IntOffset(dx.toInt(), dy.toInt()), dstSize = IntSize(tw.toInt(), th.toInt()))
                // The grid lines are dropped once solved, so the picture reads as one image.
                if (!solved) drawRect(Color.White.copy(.6f), Offset(dx, dy), Size(tw, th), style = Stroke(1.5f))
                if (selected == pos) drawRect(accent.copy(.35f), Offset(dx, dy), Size(tw, th))
            }
        }
    }
}
