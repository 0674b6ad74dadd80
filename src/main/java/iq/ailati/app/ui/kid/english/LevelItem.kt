/*
 * Renders one grid item that shows the current English level: a teacher figure on the left and a
 * framed chalkboard card on the right with the level number, both titles and mastery progress.
 * Tapping anywhere on the row passes a list of Say items to say. The progress bar and the
 * word-count caption read separate fields of LevelState (pct versus mastered and total).
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.child.Say
import iq.ailati.app.data.En
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.common.kidClick

@Composable
internal fun LazyGridItemScope.LevelItem(viewing: En.LevelState) {
    // Tapping reads the level title in Arabic, then in English when a clip exists.
    Row(Modifier.fillMaxWidth().kidClick {
        // The Arabic entry always comes first. listOfNotNull drops the English entry when En.clip
        // returns null for "en" and the English title, so a level without a clip yields a one-item
        // list.
        say(listOf(Say(viewing.level.titleAr)) + listOfNotNull(En.clip("en", viewing.level.titleEn)
            ?.let { c -> Say(viewing.level.titleEn, c) }))
    }, verticalAlignment = Alignment.Bottom) {
        // A single value passed to size makes the teacher square, with the side taken from
        // fitHeight(132.dp, 0.22f).
        Teacher(viewing.level, Modifier.size(fitHeight(132.dp, 0.22f)))
        HGap(8.dp)
        // Wooden frame around the chalk board.
        Box(Modifier.weight(1f)
            .clip(RoundedCornerShape(18.dp)).background(Wood).padding(7.dp)
            .clip(RoundedCornerShape(12.dp)).background(Board).padding(16.dp, 12.dp)) {
            Column {
                Text("English School", color = Color.White,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // A long English title is cut to one line with an ellipsis instead of wrapping.
                Text("Level ${viewing.level.no} · ${viewing.level.titleEn}", color = Chalk,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(viewing.level.titleAr, color = Color.White.copy(0.85f), style = MaterialTheme.typography.bodyMedium)
                Gap(8.dp)
                // pct is treated as a 0–100 percentage and scaled to the indicator's 0..1 range,
                // so pct 45 draws 0.45 of the bar.
                LinearProgressIndicator(
                    progress = { viewing.pct / 100f }, modifier = Modifier.fillMaxWidth().height(9.dp).clip(CircleShape),
                    color = Chalk, trackColor = Color.White.copy(0.2f))
                Gap(4.dp)
                // The caption reads "mastered X of Y words" from the raw counts, for example 12 of
                // 40, independent of pct.
                Text("أتقنت ${viewing.mastered} من ${viewing.total} كلمة", color = Color.White.copy(0.9f),
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
