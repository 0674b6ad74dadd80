package iq.ailati.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.compose.runtime.Composable

@Composable
fun PowerHelpCard(modifier: Modifier = Modifier, forChildPhone: Boolean = false) {
    val ctx = LocalContext.current
    val sp = remember { ctx.getSharedPreferences("ailati", android.content.Context.MODE_PRIVATE) }
    // Starts false, so the card stays hidden until the first resume check has run.
    var restricted by remember { mutableStateOf(false) }
    var snoozedUntil by remember { mutableStateOf(sp.getLong("power_help_snooze", 0L)) }
    // Rechecks on every resume, so the card hides as soon as the user returns from changing the
    // battery setting in system settings.
    LifecycleResumeEffect(Unit) { restricted = !PowerHelp.unrestricted(ctx); onPauseOrDispose {} }
    var open by remember { mutableStateOf(false) }
    // A snooze value of 0 means never snoozed. The state above sits before this return, so it is
    // kept while the card is hidden.
    if (!restricted || System.currentTimeMillis() < snoozedUntil) return
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF1DA))) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.BatteryAlert, null, tint = Color(0xFFB36B00))
                Text("  اجعل «عائلتي» يعمل دائماً", color = Color(0xFF5A3A00), fontWeight = FontWeight.Bold)
            }
            Text(
                if (forChildPhone)
                    "هاتف ${PowerHelp.brandName()} يوقف التطبيقات في الخلفية لتوفير البطارية، فقد يتأخر وصول القفل ووقت النوم من هاتفك."
                else
                    "هاتف ${PowerHelp.brandName()} يوقف التطبيقات في الخلفية لتوفير البطارية، فقد تتأخر الإشعارات وأوامر القفل.",
                Modifier.padding(top = 4.dp), color = Color(0xFF5A3A00), style = MaterialTheme.typography.bodyMedium
            )
            // "١٢٣٤"[i] supplies the step number, so steps() must return at most four entries or
            // the index runs past the string.
            if (open) PowerHelp.steps().forEachIndexed { i, s ->
                Text("${"١٢٣٤"[i]}. $s", Modifier.padding(top = 4.dp), color = Color(0xFF5A3A00), style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The callbacks let the actions expand the steps and set a snooze time that hides
                // the card at once.
                PowerHelpCardActions(ctx, sp, { open = it }, { snoozedUntil = it })
            }
        }
    }
}
