/*
 * Shows the child's journey as a grid. Each level state from Repo.levelStates becomes a full-width
 * header, followed by one card per content and then one per quiz. The row list is rebuilt whenever
 * the local progress or catalog flows emit. Every tap goes through journeyEntryClick: an open
 * entry navigates to its route, while a locked one sets the shared blocked flag. A LaunchedEffect
 * turns that flag into a spoken phrase and a bottom banner, which clears itself after 3.5 seconds.
 * LevelHeader and EntryCard draw the two kinds of row.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.child.Personal
import iq.ailati.app.child.Phrases
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.delay

/** Click handler: show the "blocked" message for locked entries, navigate otherwise. */
private fun journeyEntryClick(
    e: Entry,
    nav: NavController,
    blockedMsg: MutableState<Boolean>,
): () -> Unit = {
    if (e.locked) {
        // A locked entry never navigates and only raises the blocked-message flag.
        blockedMsg.value = true
    } else {
        // The route was built in levelEntries as "content/<id>" or "quiz/<id>".
        nav.navigate(e.route)
    }
}

/** Default content type for the journey list items: none. */
private val JourneyItemContentType: (Any?) -> Any? = { null }

/** Entries of a level: its contents, then its quizzes; all locked while the level is closed. */
private fun levelEntries(child: Child, st: Repo.LevelState): List<Entry> =
    st.contentIds.mapNotNull { Repo.content(it) }.map {
        // The "c:" prefix keeps a content apart from a quiz with the same id. Ids that
        // Repo.content cannot resolve are dropped by mapNotNull, so a level can show fewer cards
        // than it lists. Locked is simply the inverse of the level's open flag.
        Entry("c:${it.id}", it.title, it.thumbnail, Repo.isDone(child, it.id), !st.open, "content/${it.id}")
    } + st.quizIds.mapNotNull { Repo.quiz(it) }.map {
        // Quizzes pass a null thumbnail plus the Quiz icon, so EntryCard draws the icon
        // placeholder instead of an image.
        Entry("q:${it.id}", it.title, null, Repo.isQuizDone(child, it.id), !st.open, "quiz/${it.id}", Icons.Rounded.Quiz)
    }

/**
 * The suppression covers the cast of KeyAt to the (Int) -> Any key function that items() expects.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun JourneyScreen(child: Child, nav: NavController) {
    // Both flows are collected only so that their values can key the remember below; the screen
    // then rebuilds rows on any progress or catalog change.
    val local by Repo.local.collectAsState()
    val catalog by Repo.catalog.collectAsState()
    val rows = remember(local, catalog) {
        // Headers and entries share one List<Any?>. For example, two levels with 3 and 2 entries
        // give 7 rows: header, 3 cards, header, 2 cards.
        Repo.levelStates(child).flatMap { st -> listOf<Any?>(st) + levelEntries(child, st) }
    }
    // One flag is shared by every entry's click handler and by the banner at the bottom.
    val blocked = remember { mutableStateOf(false) }
    // Keyed on Unit, so the journey phrase is spoken once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { Speaker.speak(Phrases.JOURNEY) }
    // The effect restarts on every change of the flag, including when it turns off; the early
    // return makes that off run do nothing.
    LaunchedEffect(blocked.value) {
        if (!blocked.value) return@LaunchedEffect
        Speaker.speak(Phrases.LEVEL_LOCKED)
        // Tapping another locked entry while the banner shows writes true again, which is not a
        // change, so the 3500 ms timer is not restarted.
        delay(3500)
        // Clearing the flag hides the banner and restarts the effect, which then returns at once.
        blocked.value = false
    }
    // The banner is drawn after the Column, so it floats over the grid at the bottom centre.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(Modifier.fillMaxSize()) {
            KidTopBar("رحلتي", nav)
            // The grid is still composed when rows is empty; it just has no items.
            if (rows.isEmpty()) Text("لا توجد مراحل بعد.", Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
            // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows, sharing
            // out the leftover space.
            LazyVerticalGrid(
                GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Position keys: one content may sit in several levels. Level headers span the row.
                items(
                    rows.size,
                    key = KeyAt(NoKey, rows) as (Int) -> Any,
                    span = SpanAt({ s, r -> GridItemSpan(if (r is Entry) 1 else s.maxLineSpan) }, rows),
                    contentType = ContentTypeAt(JourneyItemContentType, rows),
                ) { i ->
                    when (val r = rows[i]) {
                        is Repo.LevelState -> LevelHeader(r)
                        is Entry -> EntryCard(r, journeyEntryClick(r, nav, blocked))
                    }
                }
            }
        }
        // The banner uses the same phrase key that was spoken, passed through Personal.text with
        // the child.
        if (blocked.value) Text(
            Personal.text(Phrases.LEVEL_LOCKED, child),
            Modifier.padding(24.dp).clip(RoundedCornerShape(20.dp)).background(LocalKidColors.current.primary).padding(16.dp),
            color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center,
        )
    }
}

/**
 * A level's row: badge, numbered title, optional description, progress dots, and a trailing lock
 * when the level is closed.
 */
@Composable
private fun LevelHeader(st: Repo.LevelState) {
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Passing st.open makes a closed level's badge show a lock on grey instead of its number.
        LevelBadge(st.level.no, st.open, 56.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text("المرحلة ${st.level.no} · ${st.level.title}", style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The description has no line limit, so headers can differ in height.
            st.level.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            LevelDots(st)
        }
        // The lock appears in addition to the badge's own lock for a closed level.
        if (!st.open) Icon(Icons.Rounded.Lock, "مقفلة", tint = LocalKidColors.current.primary)
    }
}

/** Card of one entry: picture (or its placeholder), title, done tick, lock. */
@Composable
internal fun EntryCard(e: Entry, onClick: () -> Unit) {
    val colors = LocalKidColors.current
    // Locked cards are dimmed to 55% but stay clickable, so the tap still reaches
    // journeyEntryClick and raises the blocked message.
    KidCard(modifier = Modifier.fillMaxWidth().alpha(if (e.locked) 0.55f else 1f), onClick = onClick) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The picture area is 1.2 times as wide as it is tall; for example, a 150dp-wide box
            // is 125dp tall.
            Box(Modifier.fillMaxWidth().aspectRatio(1.2f).clip(RoundedCornerShape(18.dp)), contentAlignment = Alignment.Center) {
                // The placeholder is used only when there is no thumbnail and an icon was given;
                // otherwise MediaImage gets thumb even when it is null.
                if (e.thumb == null && e.placeholder != null) {
                    Box(Modifier.fillMaxSize().background(colors.primary.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                        Icon(e.placeholder, null, Modifier.size(48.dp), tint = colors.primary)
                    }
                } else MediaImage(e.thumb, Modifier.fillMaxSize())
                // The lock sits in the centre of the picture and the done tick in the top-end
                // corner, so a finished locked entry shows both.
                if (e.locked) Icon(Icons.Rounded.Lock, "مقفل", Modifier.size(40.dp), tint = Color.White)
                if (e.done) Icon(
                    Icons.Rounded.CheckCircle, "أنجزته",
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(30.dp).clip(CircleShape).background(Color.White),
                    tint = okGreen,
                )
            }
            // Titles wrap to at most two lines, then end in an ellipsis.
            Text(e.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        }
    }
}
