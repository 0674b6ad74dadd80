package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.data.Child
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.theme.LocalKidColors

/** رأس «هديّتي»: نجوم → مكافأة. */
@Composable
private fun MineGiftHeader(stars: Int, giftStars: Int?, ready: Boolean, child: Child, giftTitle: String) {
    // Stacks the title row, the progress bar and the caption; `ready` is taken as given and is not
    // derived from the star counts, so the heading and caption follow it while the bar follows the
    // numbers.
    Column(Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("🎁", fontSize = 40.sp)
            Column(Modifier.padding(horizontal = 12.dp)) {
                // Ready shows the waiting message; otherwise the heading names the child by
                // nickname.
                Text(if (ready) "هديتك تنتظرك!" else "هدية ${child.nickname}", style = MaterialTheme.typography.titleLarge)
                Text(giftTitle, color = LocalKidColors.current.primary, style = MaterialTheme.typography.titleMedium)
            }
        }
        Gap(10.dp)
        // تقدّم النجوم نحو الهدية.
        val progress = remember(stars, giftStars) { { (stars.toFloat() / giftStars!!).coerceIn(0f, 1f) } }
        // Clipping to CircleShape rounds both ends of the 14dp bar.
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().height(14.dp).clip(CircleShape),
            color = starGold,
        )
        // Before the gift is ready, the caption shows the raw counts, e.g. "3 من 10 نجمة".
        Text(
            if (ready) "اطلب من بابا أو ماما هديتك 💛" else "$stars من $giftStars نجمة",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** Body of the gift card in [MineGiftCardItem]. */
@Composable
internal fun MineGiftCardContent(stars: Int, giftStars: Int?, ready: Boolean, child: Child, giftTitle: String) =
    MineGiftHeader(stars, giftStars, ready, child, giftTitle)
