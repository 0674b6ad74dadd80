package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.data.EnStation
import iq.ailati.app.data.EnWord
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.kid.okGreen
import iq.ailati.app.ui.kid.starGold

// Content of one station card: cover image (with a star badge once every word
// is done), English and Arabic titles, and a progress bar with a count.
internal class StationCardContent(
    private val station: EnStation,
    private val words: List<EnWord>,
    private val mastered: Int
) {
    @Composable operator fun invoke() {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.TopStart) {
                // Without a cover, the first word's image is used. With no cover and no words,
                // null is passed.
                MediaImage(
                    station.cover ?: words.firstOrNull()?.image, modifier = Modifier.fillMaxWidth().aspectRatio(1.5f).clip(RoundedCornerShape(18.dp)),
                    contentScale = ContentScale.Fit
                )
                // The star shows only when the mastered count equals the word count. The non-empty
                // check matters because an empty station would otherwise match with 0 == 0. A
                // count above the word count shows no star.
                if (words.isNotEmpty() && mastered == words.size)
                    Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(34.dp).clip(CircleShape).background(starGold), contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Star, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
                    }
            }
            Gap(8.dp)
            Text(station.titleEn, color = ink(),
                fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(station.titleAr, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            Gap(6.dp)
            // Progress bar with a "done/total" label.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The empty check avoids 0/0, which would give NaN. For example, 3 of 4 words
                // gives 0.75. The lambda is remembered per words and count, so it is rebuilt when
                // either changes.
                LinearProgressIndicator(
                    progress = remember<() -> Float>(words, mastered) { { if (words.isEmpty()) 0f else mastered / words.size.toFloat() } },
                    modifier = Modifier.weight(1f).height(7.dp).clip(CircleShape), color = okGreen
                )
                HGap(6.dp)
                // The raw count is shown unclamped, so it matches the bar only while the count
                // stays within 0..size.
                Text("$mastered/${words.size}", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
