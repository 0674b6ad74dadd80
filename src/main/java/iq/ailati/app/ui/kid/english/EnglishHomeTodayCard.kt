/*
 * Renders the daily-goal card in a lazy grid item from the child's word count for today, read
 * through En.todayCount. One comparison of that count against En.DAILY_GOAL drives the fill color,
 * the icon and its tint, the spoken message and the color of the trailing count. A middle status
 * line is shown only for a partial count. The card's click only speaks a message and changes no
 * state.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.child.Say
import iq.ailati.app.data.Child
import iq.ailati.app.data.En
import iq.ailati.app.data.EnLocal
import iq.ailati.app.ui.kid.KidCard
import iq.ailati.app.ui.kid.okGreen
import iq.ailati.app.ui.kid.starGold
import iq.ailati.app.ui.theme.KidColors

// بطاقة هدف اليوم: تتلوّن بالأخضر بعد تعلّم خمس كلمات اليوم
internal class EnglishHomeTodayCard(
    private val child: Child,
    private val colors: KidColors,
    private val local: State<EnLocal>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // Read again from En on each composition of this card, keyed by the child's id; the card
        // keeps no copy of the count.
        val todayCount = En.todayCount(child.id)
        local.value.today.size
        // The goal is five words, and a count above five still counts as complete. Every check in
        // this card uses >= En.DAILY_GOAL.
        KidCard(
            modifier = Modifier.fillMaxWidth(),
            color = if (todayCount >= En.DAILY_GOAL) okGreen.copy(0.18f) else colors.surface,
            onClick = {
                say(
                    listOf(
                        Say(
                            if (todayCount >= En.DAILY_GOAL) "أحسنت! أكملت هدف اليوم"
                            else "تعلّم خمس كلمات اليوم وافتح صندوق الهدية",
                        ),
                    ),
                )
            },
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A gold gift icon once the goal is reached, and a gray calendar icon before that.
                Icon(
                    if (todayCount >= En.DAILY_GOAL) Icons.Rounded.CardGiftcard else Icons.Rounded.Today,
                    null,
                    tint = if (todayCount >= En.DAILY_GOAL) starGold else Color.Gray,
                    modifier = Modifier.size(38.dp),
                )
                // weight(1f) gives the text column the row's leftover width, which keeps the count
                // text at the far end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("هدف اليوم", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    // There are three cases by count: at or above the goal; partly done, where for
                    // example 2 shows 2 out of the goal; and 0 or less, where the prompt matches
                    // the text spoken on click.
                    Text(
                        when {
                            todayCount >= En.DAILY_GOAL -> "مكتمل ✓ $todayCount كلمات اليوم"
                            todayCount > 0 -> "$todayCount من ${En.DAILY_GOAL} كلمات — أكمل لفتح الهدية"
                            else -> "تعلّم خمس كلمات اليوم وافتح صندوق الهدية"
                        },
                        color = Color.Gray,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                // Shows the raw count, so a count past the goal such as 7 prints 7 over the goal
                // and is not capped at it; the text turns green together with the rest of the
                // card.
                Text(
                    "$todayCount / ${En.DAILY_GOAL}",
                    fontWeight = FontWeight.ExtraBold,
                    color = if (todayCount >= En.DAILY_GOAL) okGreen else Color.Gray,
                )
            }
        }
    }
}
