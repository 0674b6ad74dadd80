/*
 * Full-screen Material notice with a heading, the required versionName, optional notes and an
 * update button. AppRoot keeps showing it while the server's minVersionCode is above this build's
 * version code.
 */
package iq.ailati.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import iq.ailati.app.data.UpdateInfo

/** Blocks the parent side until the app is updated; the button opens the update link when there is one. */
@Composable
fun UpdateRequiredScreen(info: UpdateInfo) {
    val ctx = LocalContext.current
    // Surface fills the screen with the theme's background behind the centred column.
    Surface(Modifier.fillMaxSize()) {
        // Items are spaced 16 dp apart and centred as a group on the vertical axis.
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("يلزم تحديث التطبيق", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            // info.versionName is placed in the message exactly as received.
            Text("هذا الإصدار لم يعد مدعوماً. حدّث التطبيق إلى الإصدار ${info.versionName} للمتابعة.", textAlign = TextAlign.Center)
            // Notes that are empty or only whitespace are left out.
            if (info.notes.isNotBlank()) Text(info.notes, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            // A blank url leaves no button, so the screen then offers no action at all.
            if (info.url.isNotBlank()) Button(onClick = {
                // No browser or store to open it leaves the screen as it is.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) }
            }) { Text("تحديث الآن") }
        }
    }
}
