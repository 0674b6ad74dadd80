package iq.ailati.app.ui.kid.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Content
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.LocalScreen
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.kid.RoundButton
import iq.ailati.app.ui.kid.asLong
import iq.ailati.app.ui.kid.asList
import iq.ailati.app.ui.kid.field
import iq.ailati.app.ui.kid.rememberOneShot
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun SoundMatchGame(c: Content, onWin: (Int) -> Unit) {
  // Entries where either lookup gives null are skipped, so every kept pair has both a sound and a
  // picture.
  val items = remember(c.id) {
    c.game?.config.field("items").asList().mapNotNull { o ->
      val a = c.m(o.field("audio").asLong()); val img = c.m(o.field("image").asLong())
      if (a != null && img != null) a to img else null
    }
  }
  // At least two items are needed so each round has a wrong option besides the target.
  if (items.size < 2) { Unsupported(); return }
  // Up to five distinct indices, so no item is the target twice; with three items there are only
  // three rounds.
  val rounds = remember(c.id) { items.indices.shuffled().take(5) }
  var round by remember { mutableIntStateOf(0) }
  var misses by remember { mutableIntStateOf(0) }
  var locked by remember { mutableStateOf(false) }
  val audio = rememberOneShot()
  val scope = rememberCoroutineScope()
  val target = rounds[round]
  // The target plus up to two others, shuffled so its position gives nothing away; with two items
  // only two options show.
  val options = remember(round) {
    val others = items.indices.filter { it != target }.shuffled().take(2)
    (others + target).shuffled()
  }
  // Restarts on every new round, replaying the target sound after a short pause.
  LaunchedEffect(round) { delay(400); audio.play(items[target].first) }
  Column(
    modifier = Modifier.fillMaxSize().padding(16.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    RoundButton(Icons.AutoMirrored.Filled.VolumeUp, "استمع",
      size = fitHeight(96.dp, 0.22f)) { audio.play(items[target].first) }
    Gap(if (LocalScreen.current.short) 10.dp else 24.dp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
      verticalArrangement = Arrangement.spacedBy(14.dp)) {
      options.forEach { idx ->
        Box(
          modifier = Modifier.size(fitHeight(130.dp, 0.34f)).clip(RoundedCornerShape(24.dp))
            .background(LocalKidColors.current.surface)
            .kidClick(sound = Sfx.S.POP, enabled = !locked) {
              if (idx == target) {
                // Locking stops a second correct tap during the 900 ms wait from advancing twice
                // or reporting twice.
                locked = true; Sfx.play(Sfx.S.SUCCESS)
                // Move on to the next round, or report the result after the last one
                scope.launch {
                  delay(900)
                  if (round + 1 >= rounds.size) {
                    // Misses are summed over all rounds, and the board stays locked after the last
                    // one.
                    onWin(misses)
                  } else {
                    round++; locked = false
                  }
                }
              } else { misses++; Sfx.play(Sfx.S.OOPS) }
            },
          contentAlignment = Alignment.TopStart,
        ) {
          MediaImage(items[idx].second, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit)
        }
      }
    }
  }
}
