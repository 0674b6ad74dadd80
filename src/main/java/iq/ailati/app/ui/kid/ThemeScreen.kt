package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import iq.ailati.app.child.Phrases
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.LocalScreen
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.theme.LocalKidColors

/** The week's theme: cover, description, the family activity and its contents. */
@Composable
fun ThemeScreen(child: Child, nav: NavController, id: Long) {
    val catalog by Repo.catalog.collectAsState()
    val local by Repo.local.collectAsState()
    val theme = catalog.themes.firstOrNull { it.id == id }
    if (theme == null) {
        LaunchedEffect(Unit) { nav.popBackStack() }
        return
    }
    // Only contents the child may open, in the theme's order.
    val entries = remember(local, theme) {
        val allowed = Repo.contentsFor(child).associateBy { it.id }
        theme.contentIds.mapNotNull { allowed[it] }.map {
            Entry("c:${it.id}", it.title, it.thumbnail, Repo.isDone(child, it.id), false, "content/${it.id}")
        }
    }
    LaunchedEffect(id) { Speaker.speakAll(listOf(Phrases.THEME, theme.title)) }
    Column(Modifier.fillMaxSize()) {
        KidTopBar(theme.title, nav)
        LazyVerticalGrid(
            GridCells.Adaptive(150.dp),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    theme.cover?.let {
                        MediaImage(it, Modifier.fillMaxWidth(if (LocalScreen.current.landscape) 0.5f else 1f).aspectRatio(16f / 9f).clip(RoundedCornerShape(24.dp)))
                    }
                    theme.description?.let { Text(it, Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleMedium) }
                }
            }
            theme.familyActivity?.takeIf { it.isNotBlank() }?.let { act ->
                item(span = { GridItemSpan(maxLineSpan) }) {
                    KidCard(modifier = Modifier.fillMaxWidth(), onClick = { Speaker.speakAll(listOf(Phrases.ACTIVITY, act)) }) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("👨‍👩‍👧", fontSize = 36.sp)
                            Column(Modifier.padding(horizontal = 12.dp)) {
                                Text("نشاط مع العائلة", color = LocalKidColors.current.primary, style = MaterialTheme.typography.titleMedium)
                                Text(act, style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                }
            }
            items(entries, key = { it.key }) { e -> EntryCard(e) { nav.navigate(e.route) } }
        }
    }
}
