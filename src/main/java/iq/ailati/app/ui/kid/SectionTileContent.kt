/*
 * Fills a section tile with a colored circle and the section name beneath it. The circle holds the
 * section's image, or a white icon picked by its code when it has no image.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import iq.ailati.app.data.Section
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.MediaImage

@Composable
internal fun SectionTileContent(tile: Color, section: Section) {
    // Fills the tile with a 12 dp inset and centers the circle, the 10 dp gap and the name both
    // ways.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(tile),
            contentAlignment = Alignment.Center,
        ) {
            val icon = section.icon
            // With an image, the 48 dp picture sits centered in the 76 dp circle, leaving 14 dp on
            // each side.
            if (icon != null) {
                MediaImage(
                    m = icon,
                    modifier = Modifier.size(48.dp),
                )
            } else {
                // The fallback icon is 42 dp and tinted white to stand out on the tile color; it
                // has no content description.
                Icon(
                    imageVector = sectionIcon(section.code),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color.White,
                )
            }
        }
        Gap(10.dp)
        // Kept to one line with an ellipsis, so a long name can't push the tile taller.
        Text(
            text = section.name,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
