package iq.ailati.app.ui.kid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import iq.ailati.app.child.ChildSession
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.readable

/** قسم واحد: محتوياته المفتوحة لهذا الطفل، وكلٌّ يفتح مشغّله. */
@Composable
fun SectionScreen(child: Child, nav: NavController, sectionId: Int) {
    val catalog by Repo.catalog.collectAsState()
    val local by Repo.local.collectAsState()
    val section = catalog.sections.firstOrNull { it.id == sectionId }
    val contents = remember(catalog, child, local) { Repo.contentsFor(child, sectionId) }
    // Usage time counts under this section while it is open.
    DisposableEffect(sectionId) {
        val before = ChildSession.currentSection
        ChildSession.currentSection = section?.code ?: "home"
        onDispose { ChildSession.currentSection = before }
    }
    Column(Modifier.fillMaxSize()) {
        KidTopBar(section?.name.orEmpty(), nav)
        if (contents.isEmpty()) {
            Text("لا شيء هنا بعد.", Modifier.padding(24.dp).align(Alignment.CenterHorizontally), style = MaterialTheme.typography.titleLarge)
        } else LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize().readable(1000.dp),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(contents, key = { it.id }) { c ->
                KidCard(cue = Sfx.S.POP, onClick = remember(nav, c.id) { { nav.navigate("content/${c.id}") } }) {
                    Column {
                        Box {
                            MediaImage(c.thumbnail, Modifier.fillMaxWidth().aspectRatio(1.2f))
                            // A finished content carries a green tick.
                            if (Repo.isDone(child, c.id)) {
                                Icon(
                                    Icons.Rounded.Check, "تم",
                                    Modifier.padding(8.dp).size(30.dp).clip(CircleShape).background(okGreen).padding(4.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                        Text(
                            c.title, Modifier.padding(10.dp), style = MaterialTheme.typography.titleMedium,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
