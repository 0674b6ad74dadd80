/*
 * Holds helpers shared by the parent screens. One part turns failures into Arabic text: ar prefers
 * an ApiException's own message, and attempt runs a suspend block and passes any non-cancellation
 * failure to a callback. Screens such as PairScreen store that text as state. Another part formats
 * minute counts as Arabic hour and minute labels. The rest are small composables for settings
 * forms: a section header, a switch row, and gender and avatar pickers. The pickers hold no state;
 * they mark the value passed in and report taps through callbacks, so the caller must store the
 * choice and pass it back.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import iq.ailati.app.data.ApiException
import iq.ailati.app.ui.common.Avatar
import iq.ailati.app.ui.common.Avatars
import kotlinx.coroutines.CancellationException

/** رسالة عربية للخطأ: رسالة الخادم نفسها، وإلا رسالة عامة. */
internal fun ar(e: Throwable): String =
    (e as? ApiException)?.message ?: "حدث خطأ غير متوقع. حاول مرة أخرى."

/** Runs [block]; a failure reaches [onError] as its ar(...) message instead of propagating. */
internal suspend fun attempt(onError: (String) -> Unit, block: suspend () -> Unit) {
    // Cancellation is rethrown first so coroutine cancellation still propagates. Other Exceptions
    // become a message; Errors that are not Exceptions are not caught.
    try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { onError(ar(e)) }
}

/** 45 → "45 دقيقة"، 90 → "ساعة و30 دقيقة". */
internal fun minutesLabel(m: Int): String {
    // Picks the Arabic form by hour count: 1 is singular, 2 is dual, and any other count uses the
    // numeral with the plural. When m is under 60 this value is built but not used.
    val h = when (m / 60) { 1 -> "ساعة"; 2 -> "ساعتان"; else -> "${m / 60} ساعات" }
    // Traced: 45 gives "45 دقيقة", 120 gives "ساعتان", 150 gives "ساعتان و30 دقيقة", and 180 gives
    // "3 ساعات".
    return if (m < 60) "$m دقيقة" else if (m % 60 == 0) h else "$h و${m % 60} دقيقة"
}

@Composable
internal fun SectionHeader(title: String) {
    // Top padding larger than bottom padding sets each header apart from the section above and
    // keeps it close to its own rows.
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/** A whole row toggles, so tapping the title works like tapping the switch. */
@Composable
internal fun SwitchRow(title: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable passes !checked to onChange, and Role.Switch gives accessibility services a
    // single switch node for the whole row.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f takes the remaining width, so the switch sits at the row's end whatever the
        // title length.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            sub?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // A null callback leaves the Switch without its own click handling, so one tap toggles
        // once, through the row.
        Switch(checked, onCheckedChange = null)
    }
}

/** "boy" / "girl", as Personal reads it. */
@Composable
internal fun GenderPicker(gender: String, onPick: (String) -> Unit) {
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip is selected only when gender equals its key exactly; any other value leaves
        // both chips unselected.
        listOf("boy" to "ولد", "girl" to "بنت").forEach { (g, label) ->
            FilterChip(selected = gender == g, onClick = { onPick(g) }, label = { Text(label) })
        }
    }
}

/**
 * Emits its label and FlowRow without a wrapping container, so their arrangement depends on the
 * caller's layout, for example stacked in a Column.
 */
@Composable
internal fun AvatarPicker(avatar: String, onPick: (String) -> Unit) {
    Text("الصورة الرمزية", modifier = Modifier.padding(top = 8.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Modifier order matters here: clip comes before background and clickable so the highlight
        // and ripple are rounded, and padding after clickable lies inside the touch area.
        Avatars.forEach { a ->
            Column(
                Modifier.clip(RoundedCornerShape(12.dp))
                    .background(if (a.key == avatar) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { onPick(a.key) }.padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Avatar(a.key, 48.dp)
                Text(a.name, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
