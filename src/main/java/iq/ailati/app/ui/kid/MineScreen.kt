package iq.ailati.app.ui.kid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import iq.ailati.app.child.Phrases
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import iq.ailati.app.data.Sticker
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.theme.LocalKidColors

/** "Mine": the star balance, the star gift and the stickers (earned ones first). */
@Suppress("UNCHECKED_CAST")
@Composable
fun MineScreen(child: Child, nav: NavController) {
    val local by Repo.local.collectAsState()
    val catalog by Repo.catalog.collectAsState()
    val me by Repo.me.collectAsState()
    // The stored child carries the latest gift set by the parent.
    val kid = me?.children?.firstOrNull { it.id == child.id } ?: child
    val stars = Repo.starsOf(child.id)
    val owned = local.stickers.filter { it.childId == child.id }.map { it.stickerId }.toSet()
    val gift = kid.settings
    val rows: List<Any?> = listOfNotNull(
        gift.giftTitle?.takeIf { gift.giftStars != null }?.let { MineGiftCardItem(stars, gift.giftStars, kid, it) },
        MineChildNameItem(kid),
    ) + catalog.stickers.sortedBy { it.id !in owned }
    LaunchedEffect(Unit) { Speaker.speak(Phrases.STICKERS) }
    Column(Modifier.fillMaxSize()) {
        KidTopBar("نجومي وملصقاتي", nav)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Center) {
            StarsPill(balance = stars)
        }
        LazyVerticalGrid(
            GridCells.Adaptive(110.dp),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                rows.size,
                key = MineItemsKeyLookup({ (it as? Sticker)?.let { s -> "s:${s.id}" } ?: it!!::class.java.name }, rows),
                span = MineItemsSpanLookup({ s, r -> GridItemSpan(if (r is Sticker) 1 else s.maxLineSpan) }, rows),
                contentType = MineItemsContentTypeLookup(MineItemsNullContentType as (Any?) -> Any, rows),
            ) { i ->
                when (val r = rows[i]) {
                    is MineGiftCardItem -> with(r) { invoke() }
                    is MineChildNameItem -> with(r) { invoke() }
                    is Sticker -> StickerCell(r, r.id in owned)
                }
            }
        }
    }
}

/** An earned sticker says its name; one still to earn is a faded "?". */
@Composable
private fun StickerCell(s: Sticker, earned: Boolean) {
    Column(
        Modifier.clip(RoundedCornerShape(20.dp)).background(LocalKidColors.current.surface)
            .then(if (earned) Modifier.kidClick(onClick = StickerSpeakAction(s)) else Modifier).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
            if (earned) MediaImage(s.image, Modifier.fillMaxSize(), ContentScale.Fit)
            else Text("?", fontSize = 40.sp, modifier = Modifier.alpha(0.3f))
        }
        Text(if (earned) s.name else "", style = MaterialTheme.typography.bodyMedium, maxLines = 1,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}
