/*
 * Plays one English game of a station as a run of balloon rounds. EnGameScreen picks the game
 * record and the word pool. Balloons builds its rounds once with rounds() and reports a win
 * through onWin. That callback launches finishEnGame with the result state, and once the stars in
 * that state are above 0, Celebrate appears. A shared Hype object carries the banner text, which
 * is cleared 1.6 s after it appears, and the confetti counter that Confetti turns into a burst.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Child
import iq.ailati.app.data.En
import iq.ailati.app.data.EnWord
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.kid.Celebrate
import iq.ailati.app.ui.kid.KidTopBar
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

// ألعاب الإنجليزي: البالونات، وبها تُلعب كل قوالب المحطة

/** Arabic names of the game templates, for games without their own title. */
internal val GameNames = mapOf(
    "warmup" to "إحماء", "balloons" to "البالونات", "memory" to "الذاكرة", "listen_pick" to "اسمع واختر",
)

/** 3 stars without a miss, 2 with misses up to half the rounds, else 1. */
internal fun starsFor(misses: Int, rounds: Int) = if (misses == 0) 3 else if (misses <= rounds / 2) 2 else 1

/** Route "en/game/{template}/{stationId}". */
@Composable
fun EnGameScreen(child: Child, nav: NavController, template: String, stationId: Long) {
    // Looked up once. It is null when the station has no game of this template; the title then
    // falls back to GameNames, and gameConfig receives null.
    val game = remember { En.gamesOf(stationId).firstOrNull { it.template == template } }
    // A station without a level reads the stage of level id 0.
    val stage = En.stage(child, En.levelOf(stationId)?.id ?: 0L)
    // The warm-up revisits the words due for review, else the station's own words.
    val pool = remember {
        // Fixed for the whole game, so words that become due mid-game do not join it; for any
        // other template the due list is never consulted.
        En.wordsOf(stationId).let { ws -> if (template == "warmup") En.dueWords(child).ifEmpty { ws } else ws }
    }
    // Handed to Balloons and its helpers, and read here to draw the banner and the confetti.
    val hype = remember { Hype() }
    // (stars, gained); stars stay 0 until the game is won.
    val result = remember { mutableStateOf(0 to 0) }
    // Tied to this screen, so the finish step is cancelled if the screen leaves composition before
    // it ends.
    val scope = rememberCoroutineScope()
    // The block's result is the dispose handler, so whatever EnGameStopSpeaker returns runs once
    // when the screen leaves composition.
    DisposableEffect(Unit) { EnGameStopSpeaker() }
    // Keyed on the text: a new banner restarts the 1.6 s wait, while the same text set again keeps
    // the running timer.
    LaunchedEffect(hype.banner) { if (hype.banner != null) { delay(1600); hype.banner = null } }
    SchoolPage {
        Column(Modifier.fillMaxSize()) {
            // A blank titleAr counts as missing, and an unknown template with no game gives an
            // empty title.
            KidTopBar(game?.titleAr?.ifBlank { null } ?: GameNames[template] ?: "", nav)
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A round needs the target plus at least one other word, so a pool of 0 or 1 word
                // shows only this message.
                if (pool.size < 2) Text("لا توجد كلمات كافية لهذه اللعبة", style = MaterialTheme.typography.titleMedium)
                else Balloons(child, template, pool, En.gameConfig(game, child), stage, hype) { stars ->
                    scope.launch { finishEnGame(child, template, stationId, stars, result) }
                }
                // Drawn after Balloons, so it sits over the balloons at the top centre.
                hype.banner?.let {
                    Text(it, Modifier.align(Alignment.TopCenter).padding(12.dp)
                        .background(Color(0xEEFFF4C2), RoundedCornerShape(20.dp)).padding(16.dp, 8.dp),
                        color = Color(0xFF5A3B00), fontWeight = FontWeight.Bold)
                }
                // Draws nothing while the counter is 0, that is, before the first burst.
                Confetti(hype.confetti, Modifier.fillMaxSize())
            }
        }
        val (stars, gained) = result.value
        // Covers the page once finishEnGame has put the stars above 0; closing it leaves the game
        // screen.
        if (stars > 0) Celebrate(stars, emptyList(), gained) { nav.popBackStack() }
    }
}

/** Rounds in shuffled turns over the pool, each target with distinct other options. */
private fun rounds(pool: List<EnWord>, options: Int, n: Int): List<Round> =
    generateSequence { pool.shuffled() }.flatten().take(n).map { t ->
        Round(t, ((pool - t).shuffled().take(options - 1) + t).shuffled())
    }.toList()

/** Pop the balloon of the word you hear. */
@Composable
private fun Balloons(
    child: Child, template: String, pool: List<EnWord>, config: Pair<Int, Int>, stage: String,
    hype: Hype, onWin: (Int) -> Unit,
) {
    // Built once, with config.first balloons per round and config.second rounds. For example, a
    // pool of 4 with config (3, 6) uses every word once and then two words of a second shuffle,
    // and each round has its target plus 2 other words. If options exceeds the pool size, rounds
    // get fewer balloons, since take stops at the pool's end.
    val rs = remember { rounds(pool, config.first, config.second) }
    // Handed with rs and onWin to balloonsRightAnswer; nothing else here changes it.
    val index = remember { mutableIntStateOf(0) }
    // Counts every wrong pop in the whole game, not per round.
    val misses = remember { mutableIntStateOf(0) }
    // Read on each recomposition, so a new index brings a new round and resets first, done, the
    // balloon scales and the spoken prompt, which are all keyed on it.
    val round = rs[index.intValue]
    // Right at the first try until a wrong balloon is popped; taps stop once the right one is.
    val first = remember(round) { mutableStateOf(true) }
    val done = remember(round) { mutableStateOf(false) }
    // A lambda rather than a value, so the retry step can say it again; an empty rendering falls
    // back to the word's own clip.
    val prompt = { En.render(template, stage, round.target).ifEmpty { En.wordSay(round.target) } }
    LaunchedEffect(round) { say(prompt()) }
    val scope = rememberCoroutineScope()
    // Balloon colours cycle by position: with 4 tile colours, the fifth balloon reuses the first.
    val tiles = LocalKidColors.current.tiles
    FlowRow(
        Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        round.options.forEachIndexed { i, w ->
            val anim = remember(round, w.id) { Animatable(1f) }
            Column(
                Modifier.graphicsLayer { scaleX = anim.value; scaleY = anim.value }
                    .kidClick(Sfx.S.POP, !done.value) {
                        if (w.id == round.target.id) {
                            // Set before the shrink starts, so taps during the animation cannot
                            // score the answer twice.
                            done.value = true
                            scope.launch {
                                balloonsAnimateToZero(anim)
                                // Receives first.value, which is false when any wrong balloon was
                                // popped earlier in this round.
                                balloonsRightAnswer(hype, child, template, w, first.value, stage, rs, onWin, index, misses)
                            }
                        } else {
                            hype.wrong()
                            // A wrong pop leaves its balloon in place and the round open; popping
                            // the same balloon again counts again.
                            misses.intValue++
                            first.value = false
                            // Runs with the same round and prompt, apart from any right-answer
                            // coroutine.
                            scope.launch { balloonsRetry(child, template, round, stage, prompt) }
                        }
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(120.dp, 140.dp).clip(RoundedCornerShape(50)).background(tiles[i % tiles.size])
                        .padding(18.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    WordPicture(w, Modifier.fillMaxSize().clip(CircleShape).background(Color.White.copy(0.85f)))
                }
                Box(Modifier.size(2.dp, 36.dp).background(Color.Gray))
            }
        }
    }
}

/** A burst of confetti each time [trigger] grows. */
@Composable
internal fun Confetti(trigger: Int, modifier: Modifier) {
    // No burst happens before the counter first moves off 0.
    if (trigger == 0) return
    val t = remember(trigger) { Animatable(0f) }
    // A new Animatable and 36 new pieces are made each time the trigger value changes.
    val bits = remember(trigger) {
        val cs = listOf(Color(0xFFFFC83D), Color(0xFF4CC38A), Color(0xFF4F8DF0), Color(0xFFE2558F), Color(0xFFF28C38))
        List(36) {
            // Per piece: horizontal reach vx in [-1, 1), upward throw vy in (-1.6, -0.6], spin in
            // [-360, 360) degrees, width from 6 to 14 dp.
            Bit(Random.nextFloat() * 2 - 1, -0.6f - Random.nextFloat(), cs.random(),
                Random.nextFloat() * 720 - 360, 6 + Random.nextFloat() * 8)
        }
    }
    // One burst lasts 1400 ms.
    LaunchedEffect(trigger) { t.animateTo(1f, tween(1400)) }
    Canvas(modifier) {
        val p = t.value
        // A finished burst draws nothing.
        if (p >= 1f) return@Canvas
        bits.forEach { b ->
            // Thrown up from the middle, then falling.
            val c = Offset(size.width * (0.5f + b.vx * 0.5f * p), size.height * (0.5f + (b.vy * p + p * p) * 0.6f))
            val w = b.w.dp.toPx()
            // Each piece is a w by w/2 rectangle centred on c, turned through spin × p degrees
            // about that centre.
            rotate(b.spin * p, c) { drawRect(b.color, c - Offset(w / 2, w / 4), Size(w, w / 2)) }
        }
    }
}
