/*
 * Draws a centered row of circular level buttons inside a lazy grid item, one circle per entry in
 * states. Each circle compares its level id with viewing to decide whether it is the selected one.
 * Tapping an open level writes that level's id into the shared shown state, which lets the caller
 * change which level is viewed. Tapping a locked level only speaks a message and changes no state.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.child.Say
import iq.ailati.app.data.En
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.kid.starGold
import iq.ailati.app.ui.theme.KidColors

// عنقود المستويات: دوائر مرقّمة؛ المقفول يُوضَّح ويشرح كيف يُفتح
internal class EnglishHomeLevelItem(
    private val states: List<En.LevelState>,
    private val viewing: En.LevelState,
    private val colors: KidColors,
    private val shown: MutableState<Long>,
) {
    /**
     * An invoke operator with a LazyGridItemScope receiver, so it can only run where a grid item
     * scope is in place.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            states.forEach { state ->
                val selected = state.level.id == viewing.level.id
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // The locked check comes first, so a locked level gets the dim
                                // fill even when its id matches viewing; a selected but closed
                                // level is never drawn in the primary color.
                                !state.open -> Color(0x22000000)
                                selected -> colors.primary
                                else -> colors.surface
                            },
                        )
                        .kidClick(
                            onClick = {
                                if (state.open) shown.value = state.level.id
                                else say(listOf(Say("أكمل هذا المستوى أولاً")))
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Uses the same priority as the fill: a lock icon for any closed level, then a
                    // star for a passed level that is not selected, and otherwise the level
                    // number.
                    when {
                        !state.open -> Icon(
                            Icons.Rounded.Lock,
                            null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.Gray,
                        )

                        // The !selected guard makes a passed level that is being viewed show its
                        // number in white on the primary fill instead of the star, so an open
                        // selected circle always shows its number.
                        state.passed && !selected -> Icon(
                            Icons.Rounded.Star,
                            null,
                            modifier = Modifier.size(28.dp),
                            tint = starGold,
                        )

                        else -> Text(
                            "${state.level.no}",
                            color = if (selected) Color.White else colors.primary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
