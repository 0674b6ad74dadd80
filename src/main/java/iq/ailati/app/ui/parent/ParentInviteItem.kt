/*
 * Renders a tappable, tinted invite card for a lazy list. Tapping anywhere on the card calls
 * Repo.shareInvite with the given context. The optional star-reward line reads the observed
 * AppInfo state, so the card recomposes when the invite's star count changes.
 */
package iq.ailati.app.ui.parent

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import iq.ailati.app.data.AppInfo
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.HGap

@Composable
internal fun LazyItemScope.ParentInviteItem(ctx: Context, info: State<AppInfo>) {
    Card(
        onClick = { Repo.shareInvite(ctx) },
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFDE7EE))
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("💛", style = MaterialTheme.typography.headlineSmall)
            HGap()
            // Weight 1f gives the text column all width left after the emoji and gap, which keeps
            // the share icon at the row's end.
            Column(Modifier.weight(1f)) {
                Text("ادعُ عائلة صديقة", fontWeight = FontWeight.Bold, color = Color(0xFF7A2E4A))
                Text("شارك «عائلتي» مع أهل تعرفهم برسالة واتساب جاهزة.", color = Color(0xFF7A2E4A), style = MaterialTheme.typography.bodySmall)
                // The reward line shows only when stars is positive, so zero hides it; with stars
                // = 3 it states three stars per child for each joining family.
                if (info.value.invite.stars > 0) {
                    Text("كل عائلة تنضم بدعوتك = ${info.value.invite.stars} نجوم لكل طفل من أطفالك ⭐", color = Color(0xFF7A2E4A), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The null description gives the icon no accessibility label of its own, because the
            // tap action belongs to the whole card.
            Icon(Icons.Default.Share, null, tint = Color(0xFF7A2E4A))
        }
    }
}
