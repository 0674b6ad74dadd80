package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Child
import iq.ailati.app.data.En
import iq.ailati.app.data.EnWord
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.kid.KidCard
import iq.ailati.app.ui.kid.KidTopBar
import iq.ailati.app.ui.kid.RoundButton
import iq.ailati.app.ui.theme.KidColors
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.launch

// بطاقات كلمات المحطة، وصفحة المحطة بألعابها وكلماتها

@Composable
internal fun EnCardsPaperContent(w: EnWord, page: Int, stage: String, colors: KidColors) =
    EnWordCard(w, page, stage, colors)

/** Route "en/cards/{stationId}": one card per word, then a closing page that leads to the first game. */
@Composable
fun EnCardsScreen(child: Child, nav: NavController, stationId: Long) {
    val st = En.station(stationId) ?: return
    val words = remember(stationId) { En.wordsOf(stationId) }
    val stage = En.stage(child, st.levelId)
    val colors = LocalKidColors.current
    val pager = rememberPagerState { words.size + 1 }
    val scope = rememberCoroutineScope()
    DisposableEffect(Unit) { EnCardsStopSpeaker() }
    LaunchedEffect(pager.currentPage) {
        // Each card introduces its word; reaching the closing page marks the cards as seen.
        val w = words.getOrNull(pager.currentPage)
        if (w != null) say(En.render("word_intro", stage, w))
        else {
            En.cardsSeen(child.id, stationId)
            say(En.praise(stage, En.levelOf(stationId)?.no ?: 1))
        }
    }
    SchoolPage {
        Column(Modifier.fillMaxSize()) {
            KidTopBar(st.titleEn, nav)
            EnCardsBody(pager, this, words, stationId, En.gamesOf(stationId).firstOrNull(), nav, stage, colors)()
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                RoundButton(Icons.AutoMirrored.Rounded.ArrowBack, "السابق", colors.primary, 64.dp, Sfx.S.PAGE) {
                    scope.launch { EnCardsScrollBack(pager)(this) }
                }
                RoundButton(Icons.AutoMirrored.Rounded.ArrowForward, "التالي", colors.primary, 64.dp, Sfx.S.PAGE) {
                    scope.launch { scrollToNextPage(pager, words) }
                }
            }
        }
    }
}

/** Route "en/station/{stationId}": the station's cards again, its games, and its words to hear. */
@Composable
fun EnStationScreen(@Suppress("UNUSED_PARAMETER") child: Child, nav: NavController, stationId: Long) {
    val st = En.station(stationId) ?: return
    val colors = LocalKidColors.current
    val words = remember(stationId) { En.wordsOf(stationId) }
    DisposableEffect(Unit) { EnCardsStopSpeaker() }
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    SchoolPage {
        LazyVerticalGrid(
            GridCells.Adaptive(140.dp), Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(span = full) { EnStationItem(st, nav).invoke(this) }
            item(span = full) {
                KidCard(Modifier.fillMaxWidth(), color = colors.surface, onClick = { nav.navigate("en/cards/$stationId") }) {
                    Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Style, null, Modifier.size(34.dp), colors.primary)
                        HGap(12.dp)
                        Text("بطاقات الكلمات", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                }
            }
            item(span = full) { StationItemContent(En.gamesOf(stationId), colors, nav, stationId)(this) }
            items(words, key = { it.id }) { w ->
                KidCard(Modifier.fillMaxWidth(), color = colors.surface, onClick = TapWordAction(w)) {
                    Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        WordPicture(w, Modifier.fillMaxWidth().aspectRatio(1.3f))
                        Text(w.en, color = ink(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
