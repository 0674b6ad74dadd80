/*
 * Turns a content item's game block into a playable screen, either an HTML5 package in a WebView
 * or one of six built-in Compose games picked by template name. Game configuration JSON is read
 * with field, asList, asLong and asText, and numeric media ids are resolved to Media through
 * gameMedia. Each built-in game keeps its own remembered state, keyed by content id or round, and
 * changes it in tap handlers. Coroutines from rememberCoroutineScope add short pauses before picks
 * are cleared or results are reported. Every built-in game reports a score of 1 to 3 stars through
 * onWin.
 */
package iq.ailati.app.ui.kid.games

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Content
import iq.ailati.app.data.Media
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.Dandoon
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.Loading
import iq.ailati.app.ui.common.LocalScreen
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.Mood
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.common.kidShapes
import iq.ailati.app.ui.common.readable
import iq.ailati.app.ui.common.ScreenClass
import iq.ailati.app.ui.common.screen
import iq.ailati.app.ui.kid.RoundButton
import iq.ailati.app.ui.kid.asList
import iq.ailati.app.ui.kid.asLong
import iq.ailati.app.ui.kid.asText
import iq.ailati.app.ui.kid.field
import iq.ailati.app.ui.kid.loadBitmap
import iq.ailati.app.ui.kid.okGreen
import iq.ailati.app.ui.kid.rememberOneShot
import iq.ailati.app.ui.theme.KidColors
import iq.ailati.app.ui.theme.LocalKidColors
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Bright palette shared by the games. */
private val GameColors = listOf(
    Color(0xFFE53935), Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFFFDD835),
    Color(0xFF8E44AD), Color(0xFFFB8C00), Color(0xFFF06292), Color(0xFF26A69A),
)

/** Collect every numeric id embedded under a JSON subtree. */
private fun JsonElement.ids(): List<Long> = when (this) {
    is JsonArray -> flatMap { it.ids() }
    is JsonObject -> values.flatMap { it.ids() }
    else -> listOfNotNull(asLong())
}

/** Looks up a game media entry by its id. */
private fun Content.gameMedia(id: Long?): Media? =
    id?.let { game?.media?.get(it.toString()) }


// --------------------------------------------------------------- screen

@Composable
fun GameScreen(child: Child, c: Content, onWin: (stars: Int) -> Unit) {
    // Unsupported returns Unit, so this line both draws the fallback and leaves the function when
    // the content carries no game block.
    val g = c.game ?: return Unsupported()
    // An HTML5 package takes precedence over the declared template.
    if (g.pkg != null) return Html5Game(c, onWin)

    // Any template value not listed here, including a missing one, falls through to the fallback
    // screen.
    when (g.template) {
        "memory" -> MemoryGame(c, onWin)
        "puzzle" -> PuzzleGame(c, onWin)
        "matching" -> MatchingGame(c, onWin)
        "bubbles" -> BubblesGame(onWin)
        "counting" -> CountingGame(c, child, onWin)
        "sound_match" -> SoundMatchGame(c, onWin)
        else -> Unsupported()
    }
}

@Composable
private fun Unsupported() {
    // Shows the thinking mascot above a fixed Arabic message, centred in the whole screen.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Dandoon(Mood.THINKING, Modifier.size(fitHeight(140.dp, 0.3f)))
        Text("هذه اللعبة تحتاج تحديث التطبيق.", style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center)
    }
}

/**
 * Forwards the text, colour and style to the material3 Text, so callers can pass a colour without
 * the longer parameter list.
 */
@Composable
private fun Text(s: String, color: Color, style: androidx.compose.ui.text.TextStyle) =
    androidx.compose.material3.Text(s, color = color, style = style)


/** Tile sizing that stays a real game board from a phone up to a TV. */
data class GameLayout(
    val side: Dp,
    val spacing: Dp,
    val cellMin: Dp,
)

/**
 * The when has no else branch, so it covers every ScreenClass value the code names: TV, TABLET and
 * PHONE each get one fixed preset.
 */
@Composable
fun gameLayout(): GameLayout = when (screen()) {
    ScreenClass.TV -> GameLayout(132.dp, 14.dp, 150.dp)
    ScreenClass.TABLET -> GameLayout(96.dp, 10.dp, 112.dp)
    ScreenClass.PHONE -> GameLayout(64.dp, 8.dp, 78.dp)
}

// Memory game: builds the card grid from the game configuration, lays the cards out with
// the largest card size that fits, and handles taps.
@Composable
private fun MemoryGame(c: Content, onWin: (Int) -> Unit) {
    val cfg = c.game?.config
    // Takes every numeric id anywhere under "pairs" and drops ids that have no media entry. It is
    // remembered per content id, so the list is only rebuilt when the content changes.
    val images = remember(c.id) { cfg.field("pairs")?.ids().orEmpty().mapNotNull { c.gameMedia(it) } }
    // "grid" field is "<rows>x<cols>"; anything else falls back to 2x3
    val (rows, cols) = remember(c.id) {
        // For example, "3x4" gives [3, 4]. "3x" or "axb" give fewer than two numbers and fall back
        // to 2x3, and so does a missing field.
        val dims = (cfg.field("grid").asText() ?: "2x3").split("x").mapNotNull { it.toIntOrNull() }
        if (dims.size == 2) dims[0] to dims[1] else 2 to 3
    }
    val total = rows * cols
    val cards = remember(c.id) {
        // The pair count is half the grid, capped by the image count when any images exist. A 3x4
        // grid with 4 images gives min(6, 4) = 4 pairs, or 8 cards. An odd grid such as 3x3 also
        // rounds down, to 4 pairs.
        val pairCount = (total / 2).let { p -> if (images.isNotEmpty()) minOf(p, images.size) else p }
        // There are at least 2 pairs, so the deck always has 4 or more cards and the column search
        // below has a non-empty range. Pairs without an image get null media and are drawn as
        // coloured shapes.
        val pairs = maxOf(pairCount, 2)
        (0 until pairs).flatMap { i -> listOf(MCard(i, images.getOrNull(i)), MCard(i, images.getOrNull(i))) }.shuffled()
    }
    val scope = rememberCoroutineScope()
    // Holds the indices of face-up cards that are not yet matched. memoryTap keeps it at two
    // entries or fewer.
    val open = remember { mutableStateOf(listOf<Int>()) }
    // Stores pair keys, not card indices, so one entry marks both cards of a pair as found.
    val matched = remember { mutableStateOf(setOf<Int>()) }
    val misses = remember { mutableIntStateOf(0) }
    val colors = LocalKidColors.current

    fun tap(i: Int) = scope.memoryTap(cards, open, matched, onWin, misses, i)

    BoxWithConstraints(Modifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.Center) {
        val gap = 12.dp
        val maxWp = maxWidth
        val maxHp = maxHeight
        // Pick the column count that yields the largest cell that still fits both axes.
        val (colsEff, tile) = remember(maxWp, maxHp, cards.size) {
            (2..minOf(6, cards.size)).map { candidateCols ->
                val rowsEff = (cards.size + candidateCols - 1) / candidateCols
                val fitW = (maxWp - gap * (candidateCols - 1)) / candidateCols
                val fitH = (maxHp - gap * (rowsEff - 1)) / rowsEff
                candidateCols to minOf(fitW, fitH, 200.dp)
            }.maxBy { it.second }
        }
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // Cards are laid out in list order, so the shuffle done when the deck is built decides
            // where each card sits.
            cards.indices.chunked(colsEff).forEach { rowIdx ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top) {
                    rowIdx.forEach { i ->
                        val card = cards[i]
                        // A card shows its face while it is one of the open pair or after its pair
                        // has been found.
                        val isOpen = i in open.value || card.key in matched.value
                        val tileColor = if (isOpen) colors.surface
                            else colors.tiles[i % colors.tiles.size]
                        // Face-down cards take a rotating tile colour by index, and face-up cards
                        // share the surface colour.
                        Box(Modifier.size(tile).clip(RoundedCornerShape(22.dp)).background(tileColor).kidClick(Sfx.S.POP) {
                            tap(i)
                        }, contentAlignment = Alignment.Center) {
                            val media = card.media
                            when {
                                !isOpen -> Icon(Icons.Default.QuestionMark, null, Modifier.fillMaxSize(0.5f), tint = Color.White)
                                // When there is no image, the shape and colour both come from the
                                // pair key, so the two cards of a pair look alike.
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

// Flips card i; once two cards are open, checks them for a match and,
// when all pairs are found, reports 1-3 stars through onWin.
private fun CoroutineScope.memoryTap(
    cards: List<MCard>,
    open: MutableState<List<Int>>,
    matched: MutableState<Set<Int>>,
    onWin: (stars: Int) -> Unit,
    misses: MutableIntState,
    i: Int,
) {
    // Taps are ignored on a card that is already open or already matched. While two cards are
    // waiting to be resolved, every tap is ignored, and this is what blocks input during the
    // delays below.
    if (i in open.value || cards[i].key in matched.value || open.value.size == 2) return
    open.value = open.value + i
    // Only the second card of a pair starts the check. The first tap just turns its card over.
    if (open.value.size != 2) return
    launch {
        val (a, b) = open.value
        // Cards with the same key are a match. The short delay lets the child see both faces
        // before the success sound.
        if (cards[a].key == cards[b].key) {
            delay(350)
            Sfx.play(Sfx.S.SUCCESS)
            matched.value = matched.value + cards[a].key
            open.value = emptyList()
            // Every pair is found when twice the matched-key count equals the deck size. Until
            // then the coroutine ends here without scoring.
            if (matched.value.size * 2 != cards.size) return@launch
            delay(500)
        } else {
            // A miss is counted at once, and the two cards stay visible for 900ms before they turn
            // back over.
            misses.intValue++
            delay(900)
            Sfx.play(Sfx.S.OOPS)
            open.value = emptyList()
            return@launch
        }
        val stars = when {
            // Stars depend on misses relative to deck size. With 8 cards, up to 4 misses gives 3
            // stars, up to 8 gives 2, and more gives 1.
            misses.intValue <= cards.size / 2 -> 3
            misses.intValue <= cards.size -> 2
            else -> 1
        }
        onWin(stars)
    }
}

@Composable
private fun MatchingGame(c: Content, onWin: (Int) -> Unit) {
    val pairs = remember(c.id) {
        // Each "pairs" entry becomes its first two resolved media items. Entries with fewer than
        // two are dropped, and at most 4 random pairs are kept.
        c.game?.config.field("pairs").asList().mapNotNull { obj ->
            obj.ids().mapNotNull { mid -> c.gameMedia(mid) }.let { if (it.size >= 2) it[0] to it[1] else null }
        }.shuffled().take(4)
    }
    if (pairs.size < 2) { Unsupported(); return }
    // A shuffled permutation of pair indices sets the order of the right column, so matches don't
    // sit side by side.
    val right = remember(c.id) { pairs.indices.shuffled() }
    var sel by remember { mutableStateOf<Int?>(null) }
    var done by remember { mutableStateOf(setOf<Int>()) }
    var misses by remember { mutableIntStateOf(0) }
    val colors = LocalKidColors.current

    // This runs again whenever done changes, and it scores only once every pair is matched. No
    // misses gives 3 stars, 1 or 2 misses give 2, and more give 1.
    LaunchedEffect(done) { if (done.size == pairs.size) { delay(500); onWin(if (misses == 0) 3 else if (misses <= 2) 2 else 1) } }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val gutter = 12.dp
        // Fit cards to the screen height and width, capped between 56.dp and 170.dp.
        val availH = maxHeight - gutter * 2
        // Example: at 600dp height with 4 pairs, (576 / 4) - 12 = 132dp. At 400dp width, 376 / 2.6
        // ≈ 145dp. The card side is then min(132, 145, 170) = 132dp.
        val cellH = availH / pairs.size.coerceAtLeast(1) - gutter
        val cellW = (maxWidth - gutter * 2) / 2.6f
        val size = minOf(cellH, cellW, 170.dp).coerceAtLeast(56.dp)

        Row(
            Modifier.fillMaxSize().padding(gutter),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Tapping a left card only records it as the current pick. A later left tap
                // replaces the pick.
                pairs.forEachIndexed { i, p ->
                    MatchingCell(size, colors, done, p.first, i, sel == i) { sel = i }
                }
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                right.forEach { ri ->
                    val p = pairs[ri]
                    MatchingCell(size, colors, done, p.second, ri, false) {
                        // A right-hand tap does nothing until a left card has been picked. Any
                        // answer clears the pick, so each wrong guess costs exactly one miss.
                        if (sel != null) {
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
    colors: KidColors,
    done: Set<Int>,
    m: Media,
    idx: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Cards whose pair index is in done show a green border and have clicks turned off, on both
    // sides.
    val isDone = idx in done
    val border = when {
        isDone -> okGreen
        selected -> colors.primary
        else -> Color.Transparent
    }
    Box(
        Modifier
            .padding(6.dp) // gap between cards
            .size(size)
            .clip(RoundedCornerShape(22.dp))
            .background(colors.surface)
            .border(5.dp, border, RoundedCornerShape(22.dp))
            .kidClick(Sfx.S.POP, enabled = !isDone, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fit keeps the image whole, inset by the padding.
        MediaImage(m, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit)
    }
}

@Composable
private fun SoundMatchGame(c: Content, onWin: (Int) -> Unit) {
  val items = remember(c.id) {
    // An item is kept only when both its audio id and its image id resolve to media.
    c.game?.config.field("items").asList().mapNotNull { o ->
      val a = c.gameMedia(o.field("audio").asLong()); val img = c.gameMedia(o.field("image").asLong())
      if (a != null && img != null) a to img else null
    }
  }
  if (items.size < 2) { Unsupported(); return }
  // Up to 5 distinct items become rounds, in random order.
  val rounds = remember(c.id) { items.indices.shuffled().take(5) }
  var round by remember { mutableIntStateOf(0) }
  var misses by remember { mutableIntStateOf(0) }
  var locked by remember { mutableStateOf(false) }
  val audio = rememberOneShot()
  val scope = rememberCoroutineScope()
  val target = rounds[round]
  // The options are the target plus up to two other items, shuffled. With only 2 items each round
  // offers two choices.
  val options = remember(round) {
    val others = items.indices.filter { it != target }.shuffled().take(2)
    (others + target).shuffled()
  }
  // The target clip plays on its own 400ms after each round starts. The button below replays it.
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
              // A correct pick locks every option until the next round, so repeated taps can't
              // advance twice.
              if (idx == target) {
                locked = true; Sfx.play(Sfx.S.SUCCESS)
                // Move on to the next round, or report the result after the last one
                scope.launch {
                  delay(900)
                  if (round + 1 >= rounds.size) {
                    // Misses add up across all rounds. For example, 1 miss gives 3 - 1 = 2 stars,
                    // and 2 or more give 1.
                    onWin(maxOf(1, 3 - misses))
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

@Composable
private fun BubblesGame(onWin: (Int) -> Unit) {
        // فقاعات: افقعْ فقاعات لون معيّن
        var round by remember { mutableIntStateOf(0) }
        // Wrong taps are not reset between rounds, so the final score covers all three rounds.
        var wrong by remember { mutableIntStateOf(0) }
        val colors = GameColors.take(4)
        // A target colour is picked from the first four palette colours, and a new one on each
        // round.
        val target = remember(round) { colors.indices.random(Random) }
        // There are 12 bubbles: 4 are always the target and 8 are random, and some of those may
        // also be the target. This gives at least 4 to pop.
        val pool = remember(round) {
            (List(4) { target } + List(8) { colors.indices.random(Random) }).shuffled()
        }
        var popped by remember(round) { mutableStateOf(setOf<Int>()) }
        // Counts the target-coloured bubbles not yet popped. The round ends when this reaches
        // zero.
        val remaining = pool.indices.count { pool[it] == target && it !in popped }
        LaunchedEffect(remaining, round) {
            if (remaining == 0) {
                delay(600)
                // There are three rounds, numbered 0 to 2. After the last one, 1 wrong tap or
                // fewer gives 3 stars, up to 4 gives 2, and more gives 1.
                if (round < 2) round++ else onWin(if (wrong <= 1) 3 else if (wrong <= 4) 2 else 1)
            }
        }
        val screen = LocalScreen.current
        Column(
            Modifier.fillMaxSize().padding(16.dp).readable(900.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dandoon(Mood.HAPPY, Modifier.size(fitHeight(84.dp, 0.18f)))
                Text("فرقع هذا اللون", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.width(12.dp))
                Box(Modifier.size(52.dp).clip(CircleShape).background(colors[target]))
            }
            Gap()
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val perRow = if (screen.landscape) 6 else 3
                val rows = (pool.size + perRow - 1) / perRow
                // Example in portrait, 3 per row with 4 rows, in 360x500dp: min(96, 102.5, 120) =
                // 96dp bubbles.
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
                                                // Only target-coloured bubbles pop. Any other colour
                                                // just adds a wrong tap.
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

// Counting game: shows a random number of stars and offers three numbered tiles,
// one of which is the star count.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CountingGame(c: Content, child: Child, onWin: (Int) -> Unit) {
    val config = c.game?.config
    // With no "max" in the config, audio_only stages use 5 and other stages use 10.
    val max = config.field("max").asLong()?.toInt()
        ?: if (child.stage.uiMode == "audio_only") 5 else 10
    // The limit is clamped to 3..20, so a config of 30 becomes 20. A limit of at least 3 also
    // makes sure two distinct decoys can always be found.
    val maxClamped = max.coerceIn(3, 20)

    val round = remember { mutableIntStateOf(0) }
    val misses = remember { mutableIntStateOf(0) }
    val locked = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A fresh star count from 1 to the limit is drawn each time the round counter changes.
    val n = remember(round.intValue) { (1..maxClamped).random(Random) }

    LaunchedEffect(round.intValue) {
        // The spoken question plays only from the second round on. The first round has only the
        // on-screen heading.
        if (round.intValue > 0) {
            delay(500)
            Speaker.speak("كَمْ نَجْمَةً {تَرَى|تَرَيْنَ}؟")
        }
    }

    val options = remember(round.intValue) {
        // The options are two distinct wrong numbers plus the answer, in ascending order, so the
        // answer's position varies.
        val decoys = (1..maxClamped).filter { it != n }.shuffled().take(2)
        (decoys + n).sorted()
    }

    val colors = LocalKidColors.current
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
                // Stars are drawn smaller when the limit is above 10, so larger counts still fit.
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
                        Sfx.play(Sfx.S.SUCCESS)
                        // Locking stops further taps during the 650ms pause before the result is
                        // sent.
                        locked.value = true
                        scope.launch {
                            delay(650)
                            locked.value = false
                            onWin(maxOf(1, 3 - misses.intValue))
                            // Each correct answer reports a score and then starts a new round with
                            // a new count. Misses are never reset, so scores only fall across
                            // rounds.
                            round.intValue++
                        }
                    } else {
                        misses.intValue++
                        Sfx.play(Sfx.S.OOPS)
                        // A wrong answer counts a miss and speaks a retry prompt. The round stays
                        // open.
                        Speaker.speak("حَاوِلْ مُجَدَّدًا")
                    }
                }
                // The tile shape alternates between the first two kid shapes, and the colour
                // follows the tile's index.
                Box(
                    Modifier.size(fitHeight(96.dp, 0.24f))
                            .clip(kidShapes[i % 2])
                            .background(colors.tiles[i % colors.tiles.size])
                            .kidClick(Sfx.S.TAP, !locked.value, onClick = tap),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(value.toString(), color = Color.White, style = MaterialTheme.typography.displaySmall)
                }
            }
        }
    }
}

@Composable
private fun PuzzleGame(c: Content, onWin: (Int) -> Unit) {
    val ctx = LocalContext.current
    val cfg = c.game?.config
    // The piece count is read as text or as a number, and defaults to 4. Then 6 maps to 3 columns
    // by 2 rows, 9 to 3x3, 12 to 4x3, and anything else to 2x2.
    val (cols, rows) = (cfg.field("pieces").asText()?.toIntOrNull() ?: cfg.field("pieces").asLong()?.toInt() ?: 4)
        .let { when (it) { 6 -> 3 to 2; 9 -> 3 to 3; 12 -> 4 to 3; else -> 2 to 2 } }
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var missing by remember { mutableStateOf(false) }
    LaunchedEffect(c.id) {
        // The image comes from the config's "image" id, then the content's own media, then its
        // thumbnail.
        val media = c.gameMedia(cfg.field("image").asLong()) ?: c.media ?: c.thumbnail
        source = loadBitmap(ctx, media)
        missing = source == null
    }
    // A spinner shows while the bitmap is null and loading is still under way. A load that returns
    // null shows the fallback screen.
    val src = source ?: return if (missing) Unsupported() else Loading()
    val total = cols * rows
    // order[pos] is the piece shown in slot pos; reshuffled per content id and never already solved
    val orderState = remember(c.id) { mutableStateOf((0 until total).shuffled().let { if (it == (0 until total).toList()) it.reversed() else it }) }
    var order by orderState
    val selState = remember { mutableStateOf<Int?>(null) }
    var selected by selState
    var moves by remember { mutableIntStateOf(0) }
    // The puzzle is solved when each slot holds the piece with its own index.
    val solved = order == (0 until total).toList()

    // Example with 9 pieces: up to 18 swaps gives 3 stars, up to 36 gives 2, and more gives 1.
    LaunchedEffect(solved) { if (solved) { Sfx.play(Sfx.S.SUCCESS); delay(900); onWin(if (moves <= total * 2) 3 else if (moves <= total * 4) 2 else 1) } }

    val img = remember(src) { src.asImageBitmap() }
    val accent = MaterialTheme.colorScheme.primary
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Canvas(
            Modifier.aspectRatio(src.width.toFloat() / src.height).fillMaxSize().clip(RoundedCornerShape(18.dp)).pointerInput(cols, rows, solved) {
                detectTapGestures { p ->
                    if (solved) return@detectTapGestures
                    // Maps the tap to a grid cell. On a 300px-wide canvas with 3 columns, x = 250
                    // gives 2.5, which becomes column 2. The clamp keeps edge taps inside the
                    // grid.
                    val col = (p.x * cols / size.width).toInt().coerceIn(0, cols - 1)
                    val row = (p.y * rows / size.height).toInt().coerceIn(0, rows - 1)
                    val pos = row * cols + col
                    val sel = selected
                    // The first tap selects a slot. The second swaps the two slots and counts a
                    // move, or just clears the selection if it lands on the same slot.
                    if (sel == null) { selected = pos; Sfx.play(Sfx.S.TAP) }
                    else {
                        if (sel != pos) { order = order.toMutableList().also { java.util.Collections.swap(it, sel, pos) }; moves++; Sfx.play(Sfx.S.POP) }
                        selected = null
                    }
                }
            },
        ) {
            drawPuzzleTiles(cols, rows, src, total, img, solved, accent, orderState, selState)
        }
    }
}

// State accessors used by PuzzleGame.
internal fun getPuzzleGameBitmap(bmpState: MutableState<Bitmap>): Bitmap = bmpState.value
internal fun setPuzzleGameBitmap(bmpState: MutableState<Bitmap>, value: Bitmap) { bmpState.value = value }
internal fun getPuzzleGameFailed(failedState: MutableState<Boolean>): Boolean = failedState.value
internal fun setPuzzleGameFailed(failedState: MutableState<Boolean>, value: Boolean) { failedState.value = value }
/**
 * These values are read inside the draw lambda, so a change in order or selection redraws the
 * canvas.
 */
internal fun getPuzzleGameOrder(orderState: MutableState<List<Int>>): List<Int> = orderState.value
internal fun setPuzzleGameOrder(orderState: MutableState<List<Int>>, value: List<Int>) { orderState.value = value }
internal fun getPuzzleGameSel(selState: MutableState<Int?>): Int? = selState.value
internal fun setPuzzleGameSel(selState: MutableState<Int?>, value: Int?) { selState.value = value }
internal fun getPuzzleGameMoves(movesState: MutableIntState): Int = movesState.intValue
internal fun setPuzzleGameMoves(movesState: MutableIntState, value: Int) { movesState.intValue = value }

// Draws each tile from its source cell, with white borders until solved and a highlight on the selected tile.
private fun DrawScope.drawPuzzleTiles(cols: Int, rows: Int, bitmap: Bitmap, n: Int, img: ImageBitmap, solved: Boolean,
    primary: Color, orderState: MutableState<List<Int>>, selState: MutableState<Int?>) {
    // Destination cells use float canvas sizes, while source cells are whole bitmap pixels. Any
    // remainder at the bitmap's right or bottom edge is never drawn.
    val cw = size.width / cols; val ch = size.height / rows
    val sw = bitmap.width / cols; val sh = bitmap.height / rows
    for (i in 0 until n) {
        val src = getPuzzleGameOrder(orderState)[i]
        // Slot i is drawn at row-major position i. Its pixels come from the source cell of the
        // piece index stored there.
        val dx = (i % cols) * cw; val dy = (i / cols) * ch
        drawImage(img, IntOffset((src % cols) * sw, (src / cols) * sh), IntSize(sw, sh),
            IntOffset(dx.toInt(), dy.toInt()), IntSize(cw.toInt() + 1, ch.toInt() + 1))
        if (!solved) drawRect(Color.White, Offset(dx, dy), Size(cw, ch), style = Stroke(width = 3.dp.toPx()))
        // The thick accent frame marks the slot picked by the first of two taps.
        if (getPuzzleGameSel(selState) == i) drawRect(primary, Offset(dx, dy), Size(cw, ch), style = Stroke(width = 7.dp.toPx()))
    }
}

/** HTML5 game played from its unzipped files in a WebView with network loads blocked. */
@Composable
private fun Html5Game(c: Content, onWin: (Int) -> Unit) {
    var entry by remember { mutableStateOf<File?>(null) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The bridge lambda is created only once in the factory. This keeps it calling the latest
    // onWin instead of the one captured at first composition.
    val win by rememberUpdatedState(onWin)

    LaunchedEffect(c.id) {
        // unzipGame yields the package's entry file. A null result marks the game as failed rather
        // than still loading.
        entry = Repo.unzipGame(c)
        failed = entry == null
    }

    val f = entry
    if (f == null) {
        if (failed) Unsupported() else Loading()
        return
    }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.setSupportMultipleWindows(false)
                // Together with the client below, this keeps loads limited to file and data URLs.
                settings.blockNetworkLoads = true
                webViewClient = object : WebViewClient() {
                    // Navigation stays on the game's local files.
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // Returning true cancels navigation. Any scheme other than file or data is
                        // dropped, and so is a request with no URL.
                        return !setOf("file", "data").contains(request?.url?.scheme)
                    }

                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): WebResourceResponse? {
                        // A request with no scheme is passed through to normal loading.
                        val scheme = request?.url?.scheme ?: return null
                        val allowed = setOf("file", "data")
                        // A blocked resource gets an empty text response instead of a network
                        // fetch.
                        return if (allowed.contains(scheme)) null else WebResourceResponse(
                            "text/plain", "utf-8",
                            ByteArrayInputStream(ByteArray(0))
                        )
                    }
                }
                // Exposes the bridge to page script under the name given. WebView calls such
                // objects on a background thread, so the result is relaunched in the composition's
                // scope before it reaches onWin.
                addJavascriptInterface(GameBridge { s -> scope.launch { win(s) } }, "Ailati")
                // The page loads from the local entry file's file URI.
                loadUrl(f.toURI().toString())
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.destroy() }
    )
}
