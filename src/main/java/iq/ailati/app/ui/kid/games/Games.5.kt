package iq.ailati.app.ui.kid.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.Sfx
import iq.ailati.app.ui.common.Mood
import iq.ailati.app.ui.common.Dandoon
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.common.localScreen
import iq.ailati.app.ui.common.readable
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
private fun BubblesGame(onWin: (Int) -> Unit) {
        // فقاعات: افقعْ فقاعات لون معيّن
        var round by remember { mutableIntStateOf(0) }
        var wrong by remember { mutableIntStateOf(0) }
        val colors = GameColors.take(4)
        val target = remember(round) { colors.indices.random(Random) }
        // At least 4 bubbles match the target, and the 8 random extras may add more. The set is
        // rebuilt each round.
        val pool = remember(round) {
            (List(4) { target } + List(8) { colors.indices.random(Random) }).shuffled()
        }
        var popped by remember(round) { mutableStateOf(setOf<Int>()) }
        // Counts every target-colored bubble still unpopped, extras included. A round ends only
        // when this reaches 0.
        val remaining = pool.indices.count { pool[it] == target && it !in popped }
        LaunchedEffect(remaining, round) {
            if (remaining == 0) {
                // Lets the last pop show before the round advances. A change to round or remaining
                // restarts this effect.
                delay(600)
                // Three rounds run (0, 1, 2) before the win. The wrong count is never reset
                // between rounds, so the stars come from all misses: 0–1 gives 3, 2–4 gives 2, 5
                // or more gives 1.
                if (round < 2) round++ else onWin(if (wrong <= 1) 3 else if (wrong <= 4) 2 else 1)
            }
        }
        val screen = localScreen.current
        Column(
            Modifier.fillMaxSize().padding(16.dp).readable(900.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dandoon(Mood.HAPPY, Modifier.size(84.dp.fitHeight(0.18f)))
                Text("فرقع هذا اللون", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.width(12.dp))
                Box(Modifier.size(52.dp).clip(CircleShape).background(colors[target]))
            }
            Gap()
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val perRow = if (screen.landscape) 6 else 3
                // Ceiling division: 12 bubbles at 3 per row gives 4 rows, and at 6 per row gives
                // 2.
                val rows = (pool.size + perRow - 1) / perRow
                // Fits the smaller of the width and height shares, capped at 120dp, so every row
                // fits without scrolling.
                val size = minOf(maxWidth / perRow * 0.8f, maxHeight / rows * 0.82f, 120.dp)
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
                    pool.indices.chunked(perRow).forEach { rowIdx ->
                        Row(
                            Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            rowIdx.forEach { i ->
                                if (i in popped) Spacer(Modifier.size(size)) else {
                                    val tcol = colors[pool[i]]
                                    Box(
                                        Modifier.size(size).clip(CircleShape).background(tcol.copy(alpha = 0.85f))
                                            .border(4.dp, Color.White.copy(alpha = 0.6f), CircleShape)
                                            .kidClick(if (pool[i] == target) Sfx.S.POP else Sfx.S.OOPS) {
                                                // A wrong tap leaves the bubble in place and only
                                                // counts the miss.
                                                if (pool[i] == target) popped = popped + i else wrong++
                                            }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
}
