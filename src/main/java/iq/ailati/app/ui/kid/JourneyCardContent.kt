/*
 * Lays out the given level as one row: a fixed 64dp badge, then a column of stage label, title and
 * progress dots. All of these are read from the same LevelState.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.theme.KidColors

/**
 * Card body for the current level: the level badge next to the stage label,
 * the level title and the progress dots.
 */
@Composable
internal fun JourneyCardContent(
    current: Repo.LevelState, colors: KidColors,
) {
    Row(
        Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LevelBadge(current.level.no, true, 64.dp)
        // weight(1f) gives the text column the width left over after the badge, so a long title is
        // cut short here instead of pushing the badge out.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // The label adds the level number and uses the theme's primary colour, which sets it
            // apart from the title.
            Text("رحلتي · المرحلة ${current.level.no}",
                color = colors.primary, style = MaterialTheme.typography.bodyMedium)
            // The title is held to a single line and ends with an ellipsis when it does not fit.
            Text(current.level.title,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Gap(6.dp)
            // The dots take the whole LevelState, not just the level.
            LevelDots(current)
        }
    }
}
