/*
 * Builds the English school home and the shared pieces the English screens draw with. EnglishHome
 * shows the viewed level, its picker, today's card and one card per station of that level. On
 * entry it grants level-bonus or daily-goal stars through Repo.grantOnce and opens a chest dialog
 * for any stars gained. SchoolPage holds EnMusic while a page shows and pauses and resumes it with
 * the host lifecycle. The remaining helpers supply speech, colours, the teacher, word pictures and
 * paper cards.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import iq.ailati.app.child.Say
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.En
import iq.ailati.app.data.EnLevel
import iq.ailati.app.data.EnStation
import iq.ailati.app.data.EnWord
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.Dandoon
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.Mood
import iq.ailati.app.ui.kid.KidCard
import iq.ailati.app.ui.kid.KidTopBar
import iq.ailati.app.ui.theme.LocalKidColors
import java.time.LocalDate

// مدرسة الإنجليزي: المستويات، هدف اليوم، محطات المستوى، وصندوق الهدية

/** Speaks the parts in order, cutting any speech in progress. */
fun say(parts: List<Say>) = Speaker.speakParts(parts)

/** Tapping a word says its English clip. */
internal fun tapWord(w: EnWord) = say(En.wordSay(w))

// ألوان السبورة
internal val Wood = Color(0xFF8D5A32)
internal val Board = Color(0xFF2F5D50)
internal val Chalk = Color(0xFFFFF1A8)

/** English text colour: dark ink by day, light at night. */
@Composable
internal fun ink(): Color = if (LocalKidColors.current.night) Color(0xFFD6E4FF) else Color(0xFF1F3160)

/** The level's teacher; Dandoon stands in when the level has no picture. */
@Composable
internal fun Teacher(level: EnLevel?, modifier: Modifier) {
    val m = level?.teacher
    // Shows the level's teacher media when set; otherwise, and also when level is null, Dandoon
    // appears in the happy mood.
    if (m != null) MediaImage(m, modifier, ContentScale.Fit) else Dandoon(Mood.HAPPY, modifier)
}

/** The word's picture; without one, the word itself in big letters. */
@Composable
internal fun WordPicture(w: EnWord, modifier: Modifier) {
    val m = w.image
    // The image is scaled to fit and given w.en as its last argument; without an image, the
    // English word is written at 40 sp in ink().
    if (m != null) MediaImage(m, modifier, ContentScale.Fit, w.en)
    else Box(modifier, contentAlignment = Alignment.Center) {
        Text(w.en, color = ink(), fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/** A sheet of paper for a word card. */
@Composable
internal fun Paper(modifier: Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    val night = LocalKidColors.current.night
    // Using one shape for both shadow and background keeps the shadow on the rounded corners; the
    // paper colour follows night mode.
    Box(modifier.shadow(8.dp, shape).background(if (night) Color(0xFF1B2533) else Color(0xFFFFFCF3), shape)) {
        content()
    }
}

/** Every English screen: keeps the school music playing while it shows, paused with the app. */
@Composable
fun SchoolPage(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Keyed on owner: a new lifecycle owner disposes the old effect and runs this again with a
    // fresh observer.
    DisposableEffect(owner) {
        // Only pause and resume move the music; other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) EnMusic.pause()
            else if (e == Lifecycle.Event.ON_RESUME) EnMusic.resume()
        }
        owner.lifecycle.addObserver(observer)
        // Acquired after the observer is added, on each run of the effect.
        EnMusic.acquire(ctx)
        // Returned as the dispose result, so it runs when the page leaves composition or the owner
        // changes.
        EnMusicDisposer(owner, observer)
    }
    Box(Modifier.fillMaxSize()) { content() }
}

/**
 * The English school home. The level states, the viewed level and the station list all follow the
 * catalog and the child's local progress flows.
 */
@Composable
fun EnglishHome(child: Child, nav: NavController) {
    val cat by En.catalog.collectAsState()
    val local = En.local.collectAsState()
    val colors = LocalKidColors.current
    // Recomputed only when the catalog or local value changes, not on every recomposition.
    val states = remember(cat, local.value) { En.levelStates(child) }
    // The level picked in the circles; 0 shows the frontier.
    val shown = remember { mutableStateOf(0L) }
    // Holds the stars just granted; null keeps the chest closed.
    val chest = remember { mutableStateOf<Int?>(null) }
    // Runs once per visit to this screen.
    LaunchedEffect(Unit) {
        // A level passed since the last visit opens the chest with its bonus stars; otherwise
        // today's goal opens it, once a day.
        val passed = En.checkLevels(child)
        // A passed level takes precedence, so the daily goal is not checked on that visit. The
        // grant key holds the level id, for example "en:level:7" for level 7.
        val gained = if (passed != null) Repo.grantOnce(child.id, "en:level:${passed.id}", passed.bonusStars)
            else if (En.todayCount(child.id) >= En.DAILY_GOAL)
                // The key holds today's date, so each day has its own goal grant of DAILY_GOAL
                // stars.
                Repo.grantOnce(child.id, "en:goal:${LocalDate.now()}", En.DAILY_GOAL)
            else 0
        // A result of 0 leaves the chest closed.
        if (gained > 0) chest.value = gained
    }
    // The picked level if it is open, else the last open level; null when no level is open.
    val viewing = states.firstOrNull { it.open && it.level.id == shown.value } ?: states.lastOrNull { it.open }
    // Makes an item span the full row, whatever the column count.
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    LazyVerticalGrid(
        GridCells.Adaptive(160.dp), Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = full) { KidTopBar("مدرستي", nav) }
        if (viewing == null) {
            item(span = full) { Text("الدروس في الطريق… عد بعد قليل", fontSize = 18.sp) }
            // Stops adding items, so no level card or stations appear.
            return@LazyVerticalGrid
        }
        item(span = full) { LevelItem(viewing) }
        // Receives shown, the state that selects viewing above.
        item(span = full) { with(EnglishHomeLevelItem(states, viewing, colors, shown)) { invoke() } }
        item(span = full) { with(EnglishHomeTodayCard(child, colors, local)) { invoke() } }
        val stations = En.stationsOf(viewing.level.id)
        // Each wrapper gets the stations list with a per-station lambda: the id for the key, a
        // one-cell span, and EnglishHomeNullContentType, which maps every item to null.
        items(
            stations.size,
            key = EnglishHomeKey({ (it as EnStation).id }, stations),
            span = EnglishHomeSpan({ GridItemSpan(1) }, stations),
            contentType = EnglishHomeContentType(EnglishHomeNullContentType, stations),
        ) { i ->
            val st = stations[i]
            // Words are loaded per card, so the card can show how many are mastered.
            val words = En.wordsOf(st.id)
            // First visit shows the word cards; later ones the station with its games.
            KidCard(Modifier.fillMaxWidth(), color = colors.surface, onClick = {
                nav.navigate(if (En.sawCards(child.id, st.id)) "en/station/${st.id}" else "en/cards/${st.id}")
            }) {
                // Counts the station's words that En.isMastered reports for this child.
                StationCardContent(st, words, words.count { En.isMastered(child.id, it.id) })()
            }
        }
    }
    // Shown while chest holds stars. open, party and the wiggle live only while the dialog shows,
    // so a later chest starts afresh.
    chest.value?.let { stars ->
        val open = remember { mutableStateOf(false) }
        val party = remember { mutableIntStateOf(0) }
        // Swings between -8 and 8 every 240 ms, back and forth, without end.
        val wiggle = rememberInfiniteTransition(label = "chest")
            .animateFloat(-8f, 8f, infiniteRepeatable(tween(240), RepeatMode.Reverse), label = "wiggle")
        // The dismiss handler is empty: back and outside taps leave the dialog open, and only the
        // close callback passed to ChestDialogContent clears chest.
        Dialog(onDismissRequest = {}) {
            Box(contentAlignment = Alignment.Center) {
                Surface(shape = RoundedCornerShape(28.dp), color = colors.background) {
                    ChestDialogContent(stars, { chest.value = null }, open, wiggle, party)
                }
                // Confetti over the dialog, fired by the party counter given to
                // ChestDialogContent.
                Confetti(party.intValue, Modifier.matchParentSize())
            }
        }
    }
}
