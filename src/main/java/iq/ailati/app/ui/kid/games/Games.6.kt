package iq.ailati.app.ui.kid.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Content
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.common.kidShapes
import iq.ailati.app.ui.common.LocalScreen
import iq.ailati.app.ui.common.readable
import iq.ailati.app.ui.kid.asLong
import iq.ailati.app.ui.kid.field
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

// Counting game: shows a random number of stars and offers three numbered tiles,
// one of which is the star count.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CountingGame(c: Content, child: Child, onWin: (Int) -> Unit) {
    val config = c.game?.config
    // A configured max takes priority; otherwise audio_only stages default to 5 and others to 10.
    val max = field(config, "max").asLong()?.toInt()
        ?: if (child.stage.uiMode == "audio_only") 5 else 10
    // Clamping keeps at least two other values for decoys, so there are always three tiles; a
    // configured max of 50 becomes 20, and 1 becomes 3.
    val maxClamped = max.coerceIn(3, 20)

    val round = remember { mutableIntStateOf(0) }
    val misses = remember { mutableIntStateOf(0) }
    val locked = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val n = remember(round.intValue) { (1..maxClamped).random(Random) }

    LaunchedEffect(round.intValue) {
        // Round 0 gets no spoken prompt; later rounds speak it 500 ms after starting.
        if (round.intValue > 0) {
            delay(500)
            Speaker.speak("كَمْ نَجْمَةً {تَرَى|تَرَيْنَ}؟")
        }
    }

    val options = remember(round.intValue) {
        // Decoys exclude n, so exactly one tile matches. Sorting orders the tiles by value, so the
        // answer's position is not fixed.
        val decoys = (1..maxClamped).filter { it != n }.shuffled().take(2)
        (decoys + n).sorted()
    }

    val tiles = LocalKidColors.current
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
    ) {
        Text("كم نجمة ترى؟", style = MaterialTheme.typography.headlineSmall)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                repeat(n) {
                    Icon(
                        Icons.Default.Star, null,
                        Modifier.size(if (maxClamped > 10) 52.dp else 68.dp),
                        tint = Color(0xFFF6B33B),
                    )
                }
            }
        }
        val short = LocalScreen.current.short
        Row(
            Modifier.readable(640.dp).padding(
                bottom = if (short) 6.dp else 20.dp,
            ),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            options.forEachIndexed { i, value ->
                val tap: () -> Unit = {
                    Speaker.stop()
                    if (value == n) {
                        Sfx.S.DING.play()
                        // While locked is true the tiles get !locked.value in kidClick, so repeat
                        // taps during the 650 ms pause cannot call onWin again.
                        locked.value = true
                        scope.launch {
                            delay(650)
                            // The lock is cleared before onWin and the round change so the next
                            // round starts with tiles enabled.
                            locked.value = false
                            onWin(misses.intValue)
                            // Bumping round re-keys n, options and the LaunchedEffect, which
                            // starts a fresh round.
                            round.intValue++
                        }
                    } else {
                        misses.intValue++
                        Sfx.S.WOOP.play()
                        Speaker.speak("حَاوِلْ مُجَدَّدًا")
                    }
                }
                Box(
                    kidClick(
                        Modifier.size(fitHeight(96.dp, 0.24f))
                            .clip(kidShapes[i % 2])
                            .background(tiles.tiles[i % tiles.tiles.size]),
                        Sfx.S.TAP, !locked.value, onClick = tap,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(value.toString(), color = Color.White, style = MaterialTheme.typography.displaySmall)
                }
            }
        }
    }
}
