/*
 * Runs a coloring and finger-painting board over a picture taken from the content, with fill, pen,
 * brush and eraser tools plus undo and restart. ColoringBoard owns all the state: the live bitmap,
 * a pristine copy, a version counter, the tool, the color, a size index per tool and an undo
 * deque. It passes that state to board, swatch, tools, sizes and actions, which change it
 * directly. Gestures in board are scaled to bitmap pixels and handed to commit. commit either
 * flood-fills on a background coroutine or draws straight into the bitmap. commit, undoStep and
 * restart bump version after changing pixels, and the Canvas reads version so it redraws.
 */
package iq.ailati.app.ui.kid

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatColorFill
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Content
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.common.LocalScreen
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.common.readable
import iq.ailati.app.ui.theme.KidColors
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.hypot

/**
 * Both pushUndo and the fill path in commit drop the oldest snapshots once the deque grows past
 * this.
 */
private const val MAX_UNDO = 15 // most undo snapshots kept

/** Approximate brush widths as a fraction of the canvas width. */
private val Widths = mapOf(
    Tool.PEN to listOf(0.006f, 0.011f, 0.018f),
    Tool.BRUSH to listOf(0.018f, 0.032f, 0.052f),
    Tool.ERASER to listOf(0.030f, 0.050f, 0.080f)
)

/**
 * Swatches are shown in this order, and index 1 is the color selected when the board opens.
 */
private val PaintColors = listOf(
    Color(0xFF212121), Color(0xFFE53935), Color(0xFFFB8C00), Color(0xFFFDD835),
    Color(0xFF43A047), Color(0xFF29B6F6), Color(0xFF1E64C8), Color(0xFF8E44AD),
    Color(0xFFF06292), Color(0xFF8D6E63), Color(0xFF90A4AE), Color(0xFFFFFFFF)
)

/** Pixel flood fill: returns false (without changing anything) if the tap was
 *  outside the bitmap, on a line, or on a pixel that already has this color. */
internal fun floodFill(bmp: Bitmap, sx: Int, sy: Int, color: Int): Boolean {
    // Pixels are read once into a row-major array, with index y * w + x, so the fill works on
    // plain ints instead of calling into the bitmap per pixel.
    val w = bmp.width; val h = bmp.height
    if (sx !in 0 until w || sy !in 0 until h) return false
    val px = IntArray(w * h)
    bmp.getPixels(px, 0, w, 0, 0, w, h)
    val target = px[sy * w + sx]
    // Integer luminance with weights of 3, 6 and 1 tenths. Black gives 0 and is rejected as a
    // line, while white gives (765 + 1530 + 255) / 10 = 255.
    val lum = (((target shr 16) and 0xFF) * 3 + ((target shr 8) and 0xFF) * 6 + (target and 0xFF)) / 10
    if (lum < 70 || target == color) return false // line pixel, or already this color
    val tr = (target shr 16) and 0xFF
    val tg = (target shr 8) and 0xFF
    val tb = target and 0xFF
    // A neighbour joins the region if it is not already the fill color and lies within RGB
    // distance 60 of the tapped pixel; alpha is ignored. With a white target, (230,230,230) gives
    // 3·25² = 1875 < 3600 and joins, but (220,220,220) gives 3675 and does not.
    fun same(p: Int): Boolean {
        if (p == color) return false
        val dr = ((p shr 16) and 0xFF) - tr
        val dg = ((p shr 8) and 0xFF) - tg
        val db = (p and 0xFF) - tb
        return dr * dr + dg * dg + db * db < 60 * 60
    }
    // A stack of w * h entries cannot overflow, because a pixel is recolored when it is pushed and
    // same() then rejects it. Each pixel is therefore pushed at most once.
    val stack = IntArray(w * h)
    var sp = 0
    stack[sp++] = sy * w + sx
    // The seed is colored before the loop so a neighbour cannot push it back onto the stack.
    px[sy * w + sx] = color
    while (sp > 0) {
        val i = stack[--sp]
        // The index is turned back into x and y so the bounds checks below stop the fill from
        // wrapping across row edges.
        val x = i % w; val y = i / w
        if (x > 0 && same(px[i - 1])) { px[i - 1] = color; stack[sp++] = i - 1 }
        if (x < w - 1 && same(px[i + 1])) { px[i + 1] = color; stack[sp++] = i + 1 }
        if (y > 0 && same(px[i - w])) { px[i - w] = color; stack[sp++] = i - w }
        if (y < h - 1 && same(px[i + w])) { px[i + w] = color; stack[sp++] = i + w }
    }
    // The whole array is written back in one call. This is why nothing else may draw into the
    // bitmap while a fill is running.
    bmp.setPixels(px, 0, w, 0, 0, w, h)
    return true
}

/**
 * Copies the full pixel buffer into an existing bitmap in place. The target keeps its identity,
 * which board's remember(b) and commit's identity check both depend on.
 */
private fun copyPixels(from: Bitmap, to: Bitmap) {
    val px = IntArray(from.width * from.height)
    from.getPixels(px, 0, from.width, 0, 0, from.width, from.height)
    to.setPixels(px, 0, to.width, 0, 0, to.width, to.height)
}

@Composable
fun ColoringBoard(c: Content, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalKidColors.current
    // every change to the bitmaps bumps version, which is the single redraw trigger below
    val bmp = remember { mutableStateOf<Bitmap?>(null) }   // the live drawing
    val orig = remember { mutableStateOf<Bitmap?>(null) }  // pristine copy (eraser restore + restart)
    val version = remember { mutableIntStateOf(0) }
    // payload mode "brush" starts with the brush in hand, anything else with fill
    val tool = remember { mutableStateOf(if (c.payload.field("mode").asText() == "brush") Tool.BRUSH else Tool.FILL) }
    // The color persists across tool changes, and picking a swatch while erasing also switches the
    // tool.
    val color = remember { mutableStateOf(PaintColors[1]) }
    // Holds an index from 0 to 2 into each tool's list in Widths, starting at the middle size.
    // FILL has no entry because it has no width.
    val sizeOf = remember { mutableStateMapOf(Tool.PEN to 1, Tool.BRUSH to 1, Tool.ERASER to 1) }
    // undo model: pre-op snapshots, capped at MAX_UNDO
    val undo = remember { ArrayDeque<Bitmap>() }
    // Mirrors undo.size as observable state, because the ArrayDeque itself does not trigger
    // recomposition. The undo button's color reads it.
    val undoCount = remember { mutableIntStateOf(0) }
    // Holds points in view coordinates for live feedback. During a fill tap it holds only the down
    // point.
    val preview = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val busy = remember { mutableStateOf(false) } // a flood fill is running

    // Keyed on the content id, so opening another item reloads. If loading returns null, a blank
    // 900×900 white canvas is used instead.
    LaunchedEffect(c.id) {
        val src = loadBitmap(ctx, c.media ?: c.thumbnail)
            ?: Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFFFFF.toInt()) }
        // The pristine copy is taken before src becomes the live bitmap, so later drawing never
        // reaches it. The eraser shader and restart read from it.
        orig.value = src.copy(Bitmap.Config.ARGB_8888, false)
        bmp.value = src
        // Old snapshots belong to the previous picture, so the deque is emptied along with the
        // counter.
        undo.clear(); undoCount.intValue = 0
        version.intValue += 1
    }

    // wide layout: the board on one side, the paint tools in a panel on the other
    val wide = LocalScreen.current.landscape
    if (wide) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weight lets the board take all the width the 250 dp tool panel leaves.
            board(colors, scope, undo, bmp, tool, preview, busy, color, undoCount, version, sizeOf, orig, Modifier.weight(1f).fillMaxHeight())
            HGap(12.dp)
            Column(
                Modifier
                    .width(250.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                FlowRow(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) { tools(colors, tool) }
                Gap(10.dp)
                sizes(tool, sizeOf, colors, color)
                Gap(10.dp)
                FlowRow(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Every palette color is shown at once in the side panel; portrait mode
                    // scrolls them in a LazyRow instead.
                    PaintColors.forEach { swatch(color, tool, it) }
                }
                Gap(12.dp)
                FlowRow(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) { actions(undo, onDone, undoCount, bmp, version, orig, busy) }
            }
        }
    } else {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // In portrait the board takes the height left over after the swatch, tool and action
            // rows.
            board(colors, scope, undo, bmp, tool, preview, busy, color, undoCount, version, sizeOf, orig, Modifier.weight(1f).fillMaxWidth())
            LazyRow(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                items(PaintColors) { swatch(color, tool, it) }
            }
            Row(
                Modifier
                    .readable(640.dp)
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) { tools(colors, tool) }
            FlowRow(
                Modifier
                    .readable(640.dp)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sizes and actions share one FlowRow, so they wrap together on narrow screens.
                sizes(tool, sizeOf, colors, color)
                actions(undo, onDone, undoCount, bmp, version, orig, busy)
            }
        }
    }
}

/**
 * Stores an immutable copy, because the live bitmap is later changed in place. When the deque
 * already holds 15 entries, pushing a 16th drops the oldest and the count stays at 15.
 */
private fun pushUndo(undo: ArrayDeque<Bitmap>, undoCount: MutableIntState, b: Bitmap) {
    undo.addLast(b.copy(Bitmap.Config.ARGB_8888, false))
    while (undo.size > MAX_UNDO) undo.removeFirst()
    undoCount.intValue = undo.size
}

/**
 * Pops the newest snapshot and copies its pixels into the live bitmap. The popped snapshot is
 * discarded, so nothing can be redone. It does nothing without a bitmap or with an empty deque.
 */
private fun undoStep(
    undo: ArrayDeque<Bitmap>, bmp: MutableState<Bitmap?>,
    undoCount: MutableIntState, version: MutableIntState
) {
    val b = bmp.value ?: return
    val prev = undo.removeLastOrNull() ?: return
    copyPixels(prev, b)
    undoCount.intValue = undo.size
    version.intValue += 1
}

/**
 * The current drawing is pushed first, so a restart can itself be undone. Then the pristine pixels
 * are copied over the live bitmap.
 */
private fun restart(
    bmp: MutableState<Bitmap?>, orig: MutableState<Bitmap?>, undo: ArrayDeque<Bitmap>,
    undoCount: MutableIntState, version: MutableIntState
) {
    val b = bmp.value ?: return
    val o = orig.value ?: return
    pushUndo(undo, undoCount, b)
    copyPixels(o, b)
    version.intValue += 1
}

/**
 * The width is the bitmap width times the fraction for the tool's size index. It falls back to
 * 0.03 when the tool has no entry, such as FILL. For example, a 900 px bitmap with the brush at
 * size 1 gives 900 × 0.032 = 28.8 px.
 */
private fun widthPx(sizeOf: SnapshotStateMap<Tool, Int>, b: Bitmap, t: Tool): Float =
    b.width * (Widths[t]?.getOrNull(sizeOf[t] ?: 1) ?: 0.03f)

/** Apply a finished stroke (or fill) to the bitmap: a single tap stamps a round
 *  blob, a drag paints a path (roughly closed loops are joined back to the start). */
internal fun commit(
    scope: CoroutineScope,
    bmp: MutableState<Bitmap?>, tool: MutableState<Tool>, busy: MutableState<Boolean>,
    undo: ArrayDeque<Bitmap>, color: MutableState<Color>, undoCount: MutableIntState,
    version: MutableIntState, sizeOf: SnapshotStateMap<Tool, Int>,
    orig: MutableState<Bitmap?>, points: List<Offset>, moved: Boolean
) {
    val b = bmp.value ?: return
    // A running fill writes the whole bitmap back when it ends, so nothing else may change it
    // meanwhile: strokes and taps made while a fill is still running are dropped.
    if (busy.value) return
    if (tool.value == Tool.FILL) {
        // A fill needs a clean tap. Drags past touch slop are dropped.
        if (moved) return
        // For FILL, board passes only the down position, so this is the tapped pixel.
        val p = points.first()
        // The before-snapshot is copied here, before the fill starts, so the undo entry holds the
        // pixels as they were before the fill.
        val before = b.copy(Bitmap.Config.ARGB_8888, false)
        busy.value = true
        // push the undo entry only once the fill actually changed pixels, so a
        // tap on a line never adds a no-op step
        scope.launch {
            // The fill runs on Dispatchers.Default. Its boolean result decides whether an undo
            // step and a redraw happen.
            val changed = withContext(Dispatchers.Default) { floodFill(b, p.x.toInt(), p.y.toInt(), color.value.toArgb()) }
            // A fill of a picture that was since replaced adds no undo step to the new one.
            if (changed && bmp.value === b) {
                // The trimming is done inline here because the snapshot already exists; pushUndo
                // would copy it again.
                undo.addLast(before)
                while (undo.size > MAX_UNDO) undo.removeFirst()
                undoCount.intValue = undo.size
                Sfx.play(Sfx.S.POP)
                version.intValue += 1
            }
            // busy is cleared whether or not pixels changed, so new gestures are accepted again.
            busy.value = false
        }
        return
    }
    // Strokes and stamps push their snapshot up front, so every accepted stroke becomes its own
    // undo step.
    pushUndo(undo, undoCount, b) // before-snapshot
    val w = widthPx(sizeOf, b, tool.value)
    val argb = color.value.toArgb()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = w
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.color = argb
        // When erasing, the paint draws the original picture through a shader aligned at 0,0.
        // Erasing therefore brings back the line art and its first colors rather than painting
        // white.
        if (tool.value == Tool.ERASER) orig.value?.let {
            shader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
    }
    // The Canvas wraps the live bitmap itself, so drawing changes its pixels in place.
    val canvas = Canvas(b)
    // A drag that collected two or more points becomes a path. A tap, or a wiggle that never
    // passed touch slop, stamps a circle at the first point.
    if (moved && points.size >= 2) {
        paint.style = Paint.Style.STROKE
        val p = Path()
        p.moveTo(points[0].x, points[0].y)
        points.drop(1).forEach { p.lineTo(it.x, it.y) }
        // a roughly-closed loop is joined back to its start; not for the eraser
        val end = points.last(); val st = points.first()
        // A loop counts as closed with more than 12 points and an end within 7% of the width from
        // its start. On a 900 px bitmap that means within 63 px.
        val closed = tool.value != Tool.ERASER && points.size > 12 &&
            hypot(end.x - st.x, end.y - st.y) < b.width * 0.07f
        if (closed) p.lineTo(st.x, st.y)
        canvas.drawPath(p, paint)
    } else {
        paint.style = Paint.Style.FILL // a tap with no drag
        // The radius is half the stroke width, so a stamp is as wide as a stroke of the same size.
        canvas.drawCircle(points.first().x, points.first().y, w / 2f, paint)
    }
    version.intValue += 1
}

@Composable
private fun board(
    colors: KidColors, scope: CoroutineScope, undo: ArrayDeque<Bitmap>, bmp: MutableState<Bitmap?>,
    tool: MutableState<Tool>, preview: MutableState<List<Offset>>, busy: MutableState<Boolean>,
    color: MutableState<Color>, undoCount: MutableIntState, version: MutableIntState,
    sizeOf: SnapshotStateMap<Tool, Int>, orig: MutableState<Bitmap?>, modifier: Modifier
) = Box(modifier, contentAlignment = Alignment.Center) {
    val b = bmp.value
    if (b != null) {
        // The image wrapper is rebuilt only when the bitmap object changes. Pixel edits keep the
        // same object, so redraws come from version instead.
        val img = remember(b) { b.asImageBitmap() }
        androidx.compose.foundation.Canvas(
            Modifier
                .aspectRatio(b.width.toFloat() / b.height)
                .fillMaxSize()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .border(2.dp, colors.surface, RoundedCornerShape(20.dp))
                .pointerInput(b, tool.value) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val t = tool.value
                        // FILL is resolved on the up event: a drag past touch slop
                        // sets moved, and commit then ignores the fill
                        val paint = t == Tool.PEN || t == Tool.BRUSH || t == Tool.ERASER
                        val pts = mutableListOf<Offset>()
                        var moved = false
                        // Paint tools collect a path. FILL only shows a dot at the tap and sends
                        // its down position on release.
                        if (paint) pts += down.position else preview.value = listOf(down.position)
                        do {
                            val ev = awaitPointerEvent()
                            // Only the first finger is tracked. If its change disappears from the
                            // event, the gesture ends as if lifted.
                            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                            if (ch.pressed) {
                                // moved stays true once any point passes touch slop, even if the
                                // finger returns to the start.
                                if ((ch.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
                                // preview is given a new list on each move, so the Canvas observes
                                // the change and redraws the live stroke.
                                if (paint) { pts += ch.position; preview.value = pts + pts.last() }
                                ch.consume()
                            } else break
                        } while (true)
                        preview.value = emptyList()
                        // view coordinates to bitmap pixels
                        val scale = b.width.toFloat() / size.width
                        commit(scope, bmp, tool, busy, undo, color, undoCount, version, sizeOf, orig, (if (paint) pts.toList() else listOf(down.position)).map { it * scale }, moved)
                    }
                }
        ) {
            version.intValue // redraw trigger
            drawImage(img, dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
            val pts = preview.value
            if (pts.isNotEmpty()) { // live stroke feedback
                // The bitmap-space width is scaled back to view pixels, so the preview matches
                // what commit will draw.
                val w = widthPx(sizeOf, b, tool.value) * size.width / b.width
                // The eraser preview is semi-transparent white, because its real result depends on
                // the original picture.
                val previewColor = if (tool.value == Tool.ERASER) Color.White.copy(alpha = 0.75f) else color.value
                if (pts.size == 1) drawCircle(previewColor, w / 2f, pts[0])
                else {
                    val p = androidx.compose.ui.graphics.Path().apply {
                        moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    drawPath(p, previewColor, style = Stroke(w, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
    }
}

@Composable
private fun swatch(color: MutableState<Color>, tool: MutableState<Tool>, pc: Color) {
    // No swatch is highlighted while erasing, since the eraser does not use the chosen color.
    val on = pc == color.value && tool.value != Tool.ERASER
    Box(
        Modifier
            .size(if (on) 54.dp else 44.dp)
            .clip(CircleShape)
            .background(pc)
            .border(if (on) 4.dp else 1.dp, if (on) MaterialTheme.colorScheme.onBackground else Color(0x33000000), CircleShape)
            .kidClick {
                // Picking a color while the eraser is active switches to the brush, so the tap has
                // a visible effect.
                color.value = pc
                if (tool.value == Tool.ERASER) tool.value = Tool.BRUSH
            }
    )
}

@Composable
private fun tools(colors: KidColors, tool: MutableState<Tool>) {
    // This is the background for tool buttons that are not selected; the selected one uses the
    // theme primary.
    val off = Color(0xFFB0BEC5)
    ToolButton(colors, off, tool, Tool.PEN, Icons.Default.Edit, "قلم")
    ToolButton(colors, off, tool, Tool.BRUSH, Icons.Default.Brush, "فرشاة")
    ToolButton(colors, off, tool, Tool.FILL, Icons.Default.FormatColorFill, "تعبئة")
    ToolButton(colors, off, tool, Tool.ERASER, Icons.Default.AutoFixNormal, "ممحاة")
}

@Composable
private fun ToolButton(
    colors: KidColors, off: Color, tool: MutableState<Tool>, option: Tool,
    icon: ImageVector, label: String
) {
    // The selected tool is shown by its background color alone.
    val bg = if (tool.value == option) colors.primary else off
    RoundButton(icon, label, bg, 56.dp) { tool.value = option }
}

@Composable
private fun sizes(
    tool: MutableState<Tool>, sizeOf: SnapshotStateMap<Tool, Int>,
    colors: KidColors, color: MutableState<Color>
) {
    if (tool.value == Tool.FILL) return // tapping fills and stamps nothing
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The three dots are only previews. The index i stored in sizeOf selects the matching
        // fraction in Widths.
        listOf(10.dp, 18.dp, 28.dp).forEachIndexed { i, dp ->
            val selected = sizeOf[tool.value] == i
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (selected) colors.primary.copy(alpha = 0.18f) else Color.Transparent)
                    .border(if (selected) 3.dp else 0.dp, colors.primary, CircleShape)
                    .kidClick { sizeOf[tool.value] = i },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .size(dp)
                        .clip(CircleShape)
                        .background(if (tool.value == Tool.ERASER) Color(0xFF90A4AE) else color.value)
                )
            }
        }
    }
}

@Composable
private fun actions(
    undo: ArrayDeque<Bitmap>, onDone: () -> Unit, undoCount: MutableIntState,
    bmp: MutableState<Bitmap?>, version: MutableIntState, orig: MutableState<Bitmap?>,
    busy: MutableState<Boolean>
) {
    // The button is colored only while undo snapshots exist, as tracked by undoCount.
    RoundButton(
        Icons.AutoMirrored.Filled.Undo, "رجوع خطوة",
        Color(if (undoCount.intValue > 0) 0xFF6C5CE7 else 0xFFD0D6DC), 56.dp
    ) {
        // Guarded so that a tap with nothing to undo, or during a fill, leaves the bitmap alone.
        if (undoCount.intValue > 0 && !busy.value) undoStep(undo, bmp, undoCount, version)
    }
    // Restart is ignored while a fill is running, because the fill would overwrite the restored
    // pixels when it finishes.
    RoundButton(Icons.Default.Refresh, "من جديد", Color(0xFFEF6F5E), 56.dp) {
        if (!busy.value) restart(bmp, orig, undo, undoCount, version)
    }
    // The done button only calls onDone; the bitmap is not saved here.
    RoundButton(Icons.Default.Check, "انتهيت", okGreen, 64.dp, Sfx.S.POP) { onDone() }
}
