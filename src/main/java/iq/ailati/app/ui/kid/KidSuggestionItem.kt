/*
 * Renders one tappable suggestion card for a lazy grid cell: a thumbnail, a label and title
 * column, and a round play badge. The class holds the theme colors, the navigation controller, the
 * suggested content and a calm state, and the composable invoke reads them whenever it recomposes.
 * A tap navigates to that content's route. Because calm is a State, changing its value recomposes
 * the card and swaps the label shown above the title.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Content
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.theme.KidColors

internal class KidSuggestionItem(
    private val colors: KidColors,
    private val nav: NavController,
    private val suggestion: Content,
    private val calm: State<Float>
) {
    /**
     * As an extension on LazyGridItemScope, this can only be called from inside a lazy grid item's
     * content.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // The click lambda is remembered with nav and suggestion as keys, so the same instance is
        // reused across recompositions until either changes. An id of 42 gives the route
        // "content/42".
        KidCard(
            modifier = Modifier.fillMaxWidth(),
            color = colors.primary,
            cue = Sfx.S.POP,
            onClick = remember(nav, suggestion) { { nav.navigate("content/${suggestion.id}") } }
        ) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                MediaImage(
                    suggestion.thumbnail,
                    Modifier.size(88.dp).clip(RoundedCornerShape(20.dp))
                )
                // weight(1f) gives this column the width left over after the 88dp thumbnail and
                // the 56dp badge. Long titles therefore wrap to two lines and then ellipsize
                // instead of pushing the badge out.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    // A calm value below 1f, such as 0.4, selects the bedtime-story label. A value
                    // of 1f or more selects the default label.
                    Text(
                        if (calm.value < 1f) "قصة قبل النوم" else "لنبدأ بهذا",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.85f)
                    )
                    Text(
                        suggestion.title,
                        style = MaterialTheme.typography.titleLarge, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, color = Color.White
                    )
                }
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color.White), contentAlignment = Alignment.Center
                ) {
                    // The white circle with a primary-tinted icon inverts the card's colors. The
                    // text argument is the icon's content description.
                    Icon(
                        Icons.Rounded.PlayArrow, "ابدأ",
                        Modifier.size(36.dp), tint = colors.primary
                    )
                }
            }
        }
    }
}
