/*
 * Draws the header row of a kid's home grid: a round avatar, a title built from the child's
 * nickname, optional minutes left today, an optional child-switch button and a stars pill. Both
 * State fields are read during composition, so a change to either redraws the row. Tapping the
 * pill opens the "mine" route.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.data.Child
import iq.ailati.app.data.LocalState
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.ChildFace
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.theme.KidColors

/**
 * All inputs are fixed at construction. Only remain and local are State, so they are the values
 * that can change what is shown.
 */
class KidHomeChildItem(
    private val colors: KidColors,
    private val canSwitch: Boolean,
    private val onSwitch: () -> Unit,
    private val child: Child,
    private val nav: NavController,
    private val remain: State<Int?>,
    private val local: State<LocalState>
) {
    /**
     * As an extension on LazyGridItemScope, this can only be called inside a lazy grid item.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(colors.surface)
                    .kidClick(enabled = canSwitch, onClick = onSwitch),
                contentAlignment = Alignment.Center
            ) {
                // With a photo the face fills the 64 dp circle. Without one it is drawn at 58 dp,
                // leaving a thin ring of surface color.
                ChildFace(child, if (child.photo != null) 64.dp else 58.dp)
            }
            HGap()
            // The weight lets the column take the leftover width, so a long nickname is cut with
            // an ellipsis instead of pushing the pill off the row.
            Column(
                Modifier.weight(1f), Arrangement.Top, Alignment.Start
            ) {
                Text(
                    "بيت ${child.nickname}", maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall,
                    overflow = TextOverflow.Ellipsis
                )
                // A null value hides the minutes line entirely.
                remain.value?.let {
                    Text(
                        "بقي $it دقيقة اليوم", style = MaterialTheme.typography.bodyMedium,
                        color = colors.primary
                    )
                }
            }
            // The button gives a visible second way to call onSwitch, matching the avatar tap that
            // is enabled under the same flag.
            if (canSwitch) {
                SoftIconButton(
                    Icons.Rounded.SwapHoriz,
                    "تغيير الطفل",
                    48.dp,
                    onSwitch,
                )
                HGap(8.dp)
            }
            val bal = Repo.starsOf(child.id)
            // Reading local.value here subscribes this composable to local, so a change there
            // recomposes the row and starsOf is queried again.
            local.value.stars.size
            StarsPill(
                balance = bal, modifier = Modifier.kidClick(onClick = {
                    nav.navigate("mine") {
                        // If "mine" is already on top of the back stack, no second copy is pushed.
                        launchSingleTop = true
                    }
                })
            )
        }
    }
}
