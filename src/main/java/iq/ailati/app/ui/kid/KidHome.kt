/*
 * Builds the child's home grid from Repo's catalog, the local progress flow, the session's
 * remaining minutes and the calm factor. From these it derives the level states, the current
 * level, the child's contents, a suggestion, this week's theme and the sections that have content.
 * These become full-width rows for the child header, suggestion, journey and theme, followed by
 * square section tiles, a school tile and a full-width parent exit button. Rows are keyed by fixed
 * strings, and sections by their id. ThemeCardContent draws the body that KidHomeThemeItem wraps
 * in a card.
 */
package iq.ailati.app.ui.kid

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.child.Calm
import iq.ailati.app.child.ChildSession
import iq.ailati.app.child.Phrases
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import iq.ailati.app.data.Section
import iq.ailati.app.data.WeekTheme
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.readable
import iq.ailati.app.ui.theme.KidColors
import iq.ailati.app.ui.theme.LocalKidColors
import java.time.LocalDate

/**
 * بيت الطفل: الرأس والنجوم، اقتراح اليوم، بطاقة الرحلة، موضوع الأسبوع، ثم الأقسام والمدرسة.
 */
@Composable
fun KidHome(
    child: Child,
    nav: NavController,
    canLeave: Boolean,
    onLeaveKids: () -> Unit,
    onRequestExit: () -> Unit,
) {
    val colors = LocalKidColors.current
    val catalog by Repo.catalog.collectAsState()
    // local, remain and calm stay as State objects so they can be passed as such to the item
    // composables. local.value and calm.value are also read here, so KidHome recomposes when they
    // change.
    val local = Repo.local.collectAsState()
    val remain = ChildSession.remainingMin.collectAsState()
    val calm = Calm.factor.collectAsState()
    // The first visit of each child is greeted once by name.
    LaunchedEffect(child.id) {
        // Keyed on child.id, so switching to another child runs the check again for that child.
        if (!Repo.prefs.welcomed(child.id)) {
            Speaker.speak(Phrases.FIRST_WELCOME)
            Repo.prefs.setWelcomed(child.id)
        }
    }
    // Level states are recomputed when the catalog, the child or the local progress changes.
    val levels = remember(catalog, child, local.value) { Repo.levelStates(child) }
    // The first open level not yet passed, else the last open one.
    val current = levels.firstOrNull { it.open && !it.passed } ?: levels.lastOrNull { it.open }
    val contents = remember(catalog, child, local.value) { Repo.contentsFor(child) }
    // Before sleep a story is offered; otherwise the next unfinished content of the journey.
    val suggestion = if (calm.value < 1f) {
        // When calm is below 1, the suggestion is the first unfinished story among all the child's
        // contents, whatever its level. It is null once every story is done, and the suggestion
        // row is then left out.
        contents.firstOrNull { it.type == "story" && !Repo.isDone(child, it.id) }
    } else {
        // This takes the current level's first unfinished content id and looks it up in contents.
        // It gives null when there is no current level, everything is done, or that id is not
        // among the child's contents.
        current?.contentIds?.firstOrNull { !Repo.isDone(child, it) }?.let { id -> contents.firstOrNull { it.id == id } }
    }
    // Theme dates are ISO days, so text order is date order.
    val today = LocalDate.now().toString()
    // Both ends are inclusive, and the first matching theme in catalog order wins.
    val theme = catalog.themes.firstOrNull { today >= it.startsOn && today <= it.endsOn }
    // Sections with nothing open for this child are left out.
    val sections = remember(catalog, child, contents) {
        // The remaining sections are ordered by ascending sort value.
        catalog.sections.filter { s -> contents.any { it.sectionId == s.id } }.sortedBy { it.sort }
    }
    // One span lambda is shared by every full-width row.
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize().statusBarsPadding().readable(1000.dp),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "child", span = full) {
            with(KidHomeChildItem(colors, canLeave, onLeaveKids, child, nav, remain, local)) { Content() }
        }
        // The suggestion row exists only while there is something to suggest.
        suggestion?.let { s ->
            item(key = "suggestion", span = full) { with(KidSuggestionItem(colors, nav, s, calm)) { invoke() } }
        }
        // The journey card is left out when no level is open.
        current?.let { lv -> item(key = "journey", span = full) { KidHomeJourneyItem(nav, lv, colors) } }
        theme?.let { t -> item(key = "theme", span = full) { KidHomeThemeItem(nav, t, colors) } }
        itemsIndexed(sections, key = { _, s -> "s${s.id}" }) { i, s ->
            // The section's own colour, else the palette's tiles in turn.
            val tile = s.color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
            // remember(nav, s) keeps one click action per section across recompositions.
            KidCard(Modifier.aspectRatio(1f), onClick = remember(nav, s) { SectionNavAction(nav, s) }) {
                // Without a valid colour, tiles cycle through the palette by index; with 4 palette
                // tiles, the sixth section (i = 5) gets tiles[1].
                SectionTileContent(tile ?: colors.tiles[i % colors.tiles.size], s)
            }
        }
        item(key = "school") {
            // launchSingleTop stops repeated taps from stacking several school screens.
            KidCard(Modifier.aspectRatio(1f), onClick = remember(nav) { { nav.navigate("school") { launchSingleTop = true } } }) {
                // The school tile continues the palette cycle after the sections; for example, 3
                // sections with 4 tiles give tiles[3]. Its Section is built here rather than taken
                // from the catalog.
                SectionTileContent(colors.tiles[sections.size % colors.tiles.size], Section(code = "school", name = "مدرستي"))
            }
        }
        // Leaving the kid world is for the parent, behind the PIN.
        item(key = "exit", span = full) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // This button only calls onRequestExit; it does not leave by itself.
                SoftIconButton(Icons.Rounded.Lock, "ولي الأمر", 40.dp, onRequestExit)
            }
        }
    }
}

/** Body of the week's theme card: its cover beside the label, title and description. */
@Composable
fun ThemeCardContent(theme: WeekTheme, colors: KidColors) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The cover is a fixed 88dp square with rounded corners beside the text.
        MediaImage(theme.cover, Modifier.size(88.dp).clip(RoundedCornerShape(20.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text("موضوع الأسبوع", color = colors.primary, style = MaterialTheme.typography.bodyMedium)
            Text(theme.title, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The gap and description are added only when the theme has a description.
            theme.description?.let {
                Gap(4.dp)
                Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
