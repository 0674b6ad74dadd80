package iq.ailati.app.ui.kid.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Content
import iq.ailati.app.data.Media
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.kid.asList
import iq.ailati.app.ui.kid.field
import iq.ailati.app.ui.theme.KidColors
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.delay

@Composable
private fun MatchingGame(c: Content, onWin: (Int) -> Unit) {
    // Keeps at most 4 random pairs; entries with fewer than two resolvable media are dropped.
    val pairs = remember(c.id) {
        c.game?.config.field("pairs").asList().mapNotNull { obj ->
            obj.ids().mapNotNull { mid -> c.m(mid) }.let { if (it.size >= 2) it[0] to it[1] else null }
        }.shuffled().take(4)
    }
    // At least two pairs are needed for a game.
    if (pairs.size < 2) { Unsupported(); return }
    // Right column shows the same pairs in a shuffled order, so a match compares pair indices, not
    // media.
    val right = remember(c.id) { pairs.indices.shuffled() }
    var sel by remember { mutableStateOf<Int?>(null) }
    var done by remember { mutableStateOf(setOf<Int>()) }
    var misses by remember { mutableIntStateOf(0) }
    val k = LocalKidColors.current

    // Restarts on every new match. The win fires once all pairs are done: no misses gives 3, one
    // or two misses give 2, more give 1.
    LaunchedEffect(done) { if (done.size == pairs.size) { delay(500); onWin(if (misses == 0) 3 else if (misses <= 2) 2 else 1) } }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val gutter = 12.dp
        // Fit cards to the screen height and width, capped between 56.dp and 170.dp.
        val availH = maxHeight - gutter * 2
        // For example, 600.dp high with 4 pairs gives 576 / 4 - 12 = 132.dp; 400.dp wide gives 376
        // / 2.6 ≈ 144.6.dp, so cards are 132.dp.
        val cellH = availH / pairs.size.coerceAtLeast(1) - gutter
        val cellW = (maxWidth - gutter * 2) / 2.6f
        val size = minOf(cellH, cellW, 170.dp).coerceAtLeast(56.dp)

        Row(
            Modifier.fillMaxSize().padding(gutter),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                pairs.forEachIndexed { i, p ->
                    MatchingCell(size, k, done, p.first, i, sel == i) { sel = i }
                }
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                right.forEach { ri ->
                    val p = pairs[ri]
                    // Right cards never show the selected border.
                    MatchingCell(size, k, done, p.second, ri, false) {
                        if (sel != null) {
                            // A right tap only counts after a left pick; the selection clears
                            // whether it hit or missed.
                            if (sel == ri) { Sfx.play(Sfx.S.SUCCESS); done = done + ri } else { Sfx.play(Sfx.S.OOPS); misses += 1 }
                            sel = null
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MatchingCell(
    size: Dp,
    k: KidColors,
    done: Set<Int>,
    m: Media,
    idx: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Matched cards get a green border and ignore taps.
    val isDone = idx in done
    val border = when {
        isDone -> Color(0xFF2E9E5B)
        selected -> k.primary
        else -> Color.Transparent
    }
    Box(
        Modifier
            .padding(6.dp) // gap between cards
            .size(size)
            .clip(RoundedCornerShape(22.dp))
            .background(k.surface)
            .border(5.dp, border, RoundedCornerShape(22.dp))
            .kidClick(Sfx.S.POP, enabled = !isDone, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fit keeps the image whole, inset by the padding.
        MediaImage(m, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit)
    }
}
