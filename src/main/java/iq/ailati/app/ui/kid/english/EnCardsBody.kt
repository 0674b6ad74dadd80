/*
 * Shows English word cards in a horizontal pager, one card per word, and a finish page for any
 * page index that has no word. Each page's content is laid out right-to-left. The finish page
 * shows the teacher, a congratulation and, when a first game exists, a button that replaces this
 * screen with that game.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import iq.ailati.app.child.Sfx
import iq.ailati.app.data.En
import iq.ailati.app.data.EnGame
import iq.ailati.app.data.EnWord
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.kid.RoundButton
import iq.ailati.app.ui.kid.okGreen
import iq.ailati.app.ui.theme.KidColors

/**
 * The caller's ColumnScope is kept so the pager can use Modifier.weight, which only works inside a
 * Column.
 */
internal class EnCardsBody(
    private val pager: androidx.compose.foundation.pager.PagerState,
    private val columnScope: ColumnScope,
    private val words: List<EnWord>,
    private val stationId: Long,
    private val firstGame: EnGame?,
    private val nav: NavController,
    private val stage: String,
    private val colors: KidColors,
) {
    @Composable
    operator fun invoke() {
        // With weight(1f) the pager takes whatever height the parent Column's other children leave
        // free.
        androidx.compose.foundation.pager.HorizontalPager(
            pager, modifier = with(columnScope) { Modifier.weight(1f) }.fillMaxWidth(),
        ) { page ->
            // each page's content is laid out right-to-left
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // getOrNull gives null instead of throwing for an index past the list, so with 5 words
            // page 5 becomes the finish page.
            val w = words.getOrNull(page)
            if (w == null) {
                Column(Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // The teacher shown depends on the level that En.levelOf derives from this
                    // station.
                    Teacher(En.levelOf(stationId), Modifier.size(fitHeight(200.dp, 0.35f)))
                    Text("Well done!", style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold)
                    Text("هيا نلعب بالكلمات الجديدة",
                        style = MaterialTheme.typography.titleMedium)
                    Gap(16.dp)
                    // Without a first game the finish page shows no button and only the texts
                    // remain.
                    firstGame?.let {
                        RoundButton(Icons.Rounded.PlayArrow, "العب", okGreen, 84.dp, Sfx.S.POP) {
                            // Popping first removes the cards screen, so going back from the game
                            // skips it.
                            nav.popBackStack()
                            // The route joins the game's template and the station, so station 7
                            // gives "en/game/<template>/7".
                            nav.navigate("en/game/${it.template}/$stationId")
                        }
                    }
                }
            } else {
                Box(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center) {
                    // Cards fill narrow screens but never grow wider than 520 dp.
                    Paper(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
                        EnCardsPaperContent(w, page, stage, colors)
                    }
                }
            }
            }
        }
    }


}
