package iq.ailati.app.ui.kid.games

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

// State accessors used by PuzzleGame.
internal fun getPuzzleGameBitmap(bmpState: MutableState<Bitmap>): Bitmap = bmpState.value
internal fun setPuzzleGameBitmap(bmpState: MutableState<Bitmap>, value: Bitmap) { bmpState.value = value }
internal fun getPuzzleGameFailed(failedState: MutableState<Boolean>): Boolean = failedState.value
internal fun setPuzzleGameFailed(failedState: MutableState<Boolean>, value: Boolean) { failedState.value = value }
internal fun getPuzzleGameOrder(orderState: MutableState<List<Int>>): List<Int> = orderState.value
internal fun setPuzzleGameOrder(orderState: MutableState<List<Int>>, value: List<Int>) { orderState.value = value }
internal fun getPuzzleGameSel(selState: MutableState<Int?>): Int? = selState.value
internal fun setPuzzleGameSel(selState: MutableState<Int?>, value: Int?) { selState.value = value }
internal fun getPuzzleGameMoves(movesState: MutableIntState): Int = movesState.intValue
internal fun setPuzzleGameMoves(movesState: MutableIntState, value: Int) { movesState.intValue = value }

// Draws each tile from its source cell, with white borders until solved and a highlight on the selected tile.
private fun DrawScope.drawPuzzleTiles(cols: Int, rows: Int, bitmap: Bitmap, n: Int, img: ImageBitmap, solved: Boolean,
    primary: Color, orderState: MutableState<List<Int>>, selState: MutableState<Int?>) {
    val cw = size.width / cols; val ch = size.height / rows
    // Integer division drops leftover source pixels, e.g. 1001 px over 3 columns gives sw 333, so
    // the last pixel column is never drawn.
    val sw = bitmap.width / cols; val sh = bitmap.height / rows
    for (i in 0 until n) {
        // The order list must hold at least n entries, or this index throws.
        val src = getPuzzleGameOrder(orderState)[i]
        val dx = (i % cols) * cw; val dy = (i / cols) * ch
        // Slot i shows source cell src. The destination is one pixel larger per side because cw
        // and ch are truncated to Int, so tiles overlap slightly instead of leaving hairline gaps.
        drawImage(img, IntOffset((src % cols) * sw, (src / cols) * sh), IntSize(sw, sh),
            IntOffset(dx.toInt(), dy.toInt()), IntSize(cw.toInt() + 1, ch.toInt() + 1))
        if (!solved) drawRect(Color.White, Offset(dx, dy), Size(cw, ch), style = Stroke(width = 3.dp.toPx()))
        // Drawn after the white border so the thicker highlight sits on top of it.
        if (getPuzzleGameSel(selState) == i) drawRect(primary, Offset(dx, dy), Size(cw, ch), style = Stroke(width = 7.dp.toPx()))
    }
}
