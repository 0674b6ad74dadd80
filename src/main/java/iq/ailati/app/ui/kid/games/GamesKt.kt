package iq.ailati.app.ui.kid.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Content
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.common.kidShapes
import iq.ailati.app.ui.kid.asText
import iq.ailati.app.ui.kid.field
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Memory game: builds the card grid from the game configuration, lays the cards out with
// the largest card size that fits, and handles taps.
@Composable
private fun MemoryGame(c: Content, onWin: (Int) -> Unit) {
    val cfg = c.game?.config
    val images = remember(c.id) { ids(cfg.field("pairs")).mapNotNull { m(c, it) } }
    // "grid" field is "<rows>x<cols>"; anything else falls back to 2x3
    val (rows, cols) = remember(c.id) {
        val dims = (cfg.field("grid").asText() ?: "2x3").split("x").mapNotNull { it.toIntOrNull() }
        if (dims.size == 2) dims[0] to dims[1] else 2 to 3
    }
    // `total` only bounds the pair count. The layout below uses `cards.size`, not rows and cols.
    val total = rows * cols
    val cards = remember(c.id) {
        // The pair count is capped by the grid and by the resolved images, with at least 2. For
        // example, a 3x4 grid with 4 images gives 4 pairs (8 cards), and a 1x2 grid gives 2 pairs.
        // The card count can differ from rows*cols.
        val pairCount = (total / 2).let { p -> if (images.isNotEmpty()) minOf(p, images.size) else p }
        val pairs = maxOf(pairCount, 2)
        (0 until pairs).flatMap { i -> listOf(MCard(i, images.getOrNull(i)), MCard(i, images.getOrNull(i))) }.shuffled()
    }
    val scope = rememberCoroutineScope()
    // Holds card indices, not keys, so the two cards of one pair can be told apart.
    var open by remember { mutableStateOf(listOf<Int>()) }
    var matched by remember { mutableStateOf(setOf<Int>()) }
    var misses by remember { mutableIntStateOf(0) }
    val colors = LocalKidColors.current

    fun tap(i: Int) {
        val card = cards[i]
        // Taps are ignored while two cards are face up, so a mismatched pair cannot be joined by a
        // third card during its 900 ms display. Repeat taps on an open or matched card are ignored
        // too.
        if (i in open || card.key in matched || open.size >= 2) return
        open = open + i
        if (open.size == 2) {
            val a = cards[open[0]]; val b = cards[open[1]]
            if (a.key == b.key) {
                matched = matched + a.key
                Sfx.play(Sfx.S.SUCCESS)
                // Every pair has been matched. `cards.size / 2` equals the pair count built above.
                if (matched.size == cards.size / 2) onWin(80)
                open = emptyList()
            } else {
                // The mismatched pair stays face up for 900 ms. Until `open` is cleared, the guard
                // above blocks further taps.
                scope.launch { delay(900); open = emptyList() }
                misses++; Sfx.play(Sfx.S.ERROR)
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.Center) {
        val gap = 12.dp
        val maxWp = maxWidth
        val maxHp = maxHeight
        // Pick the column count that yields the largest cell that still fits both axes.
        val (colsEff, tile) = remember(maxWp, maxHp, cards.size) {
            (2..minOf(6, cards.size)).map { c2 ->
                val rowsEff = (cards.size + c2 - 1) / c2
                // Example with 8 cards in a 400x300 dp area: 3 columns gives min(125, 92) = 92 dp,
                // and 4 columns gives min(91, 144) = 91 dp, so 3 columns wins. There are always at
                // least 4 cards, so the column range is never empty.
                val fitW = (maxWp - gap * (c2 - 1)) / c2
                val fitH = (maxHp - gap * (rowsEff - 1)) / rowsEff
                c2 to minOf(fitW, fitH, 200.dp)
            }.maxBy { it.second }
        }
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            cards.indices.chunked(colsEff).forEach { rowIdx ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top) {
                    rowIdx.forEach { i ->
                        val card = cards[i]
                        val isOpen = i in open || card.key in matched
                        val tileColor = if (isOpen) colors.surface
                            else colors.tiles[i % colors.tiles.size]
                        Box(Modifier.size(tile).clip(RoundedCornerShape(22.dp)).background(tileColor).kidClick(Sfx.S.POP) {
                            tap(i)
                        }, contentAlignment = Alignment.Center) {
                            val media = card.media
                            when {
                                !isOpen -> Icon(Icons.Default.QuestionMark, null, Modifier.fillMaxSize(0.5f), tint = Color.White)
                                media != null -> MediaImage(media, Modifier.fillMaxSize().padding(8.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Fit)
                                else -> Box(Modifier.fillMaxSize(0.62f).clip(kidShapes[card.key % kidShapes.size]).background(GameColors[card.key % GameColors.size]))
                            }
                        }
                    }
                    // pad a short last row with empty cells so it lines up with the full rows
                    repeat(colsEff - rowIdx.size) { Spacer(Modifier.size(tile)) }
                }
            }
        }
    }
}
