/*
 * Shows one status line for saving content offline, read from a Compose State of Repo.OfflineState
 * so the item recomposes when that state changes. One when block picks one of four views: progress
 * while saving runs, a failure count with a retry button, a count of videos still waiting, or an
 * all-saved confirmation.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iq.ailati.app.data.Repo

// ── Offline status line ───────────────────────────────────────────────────────
@Composable
internal fun OfflineStatusItem(off: State<Repo.OfflineState>) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Branch order sets priority: running wins even when failed or videosWaiting are nonzero,
        // and failures come before waiting videos.
        when {
            off.value.running -> {
                Text(
                    "جارٍ حفظ المحتوى على الهاتف ليعمل بدون إنترنت: ${off.value.done} من ${off.value.total}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Progress is done divided by total, so 3 of 12 gives 0.25; a total of zero shows
                // 0 instead of dividing by zero.
                LinearProgressIndicator(
                    progress = { if (off.value.total > 0) off.value.done.toFloat() / off.value.total else 0f },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
            }
            // The text takes weight 1f, so the retry button keeps its own width at the end of the
            // row.
            off.value.failed > 0 -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${off.value.failed} ملفاً لم يُحفظ بعد. يحتاج إنترنت.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { Repo.startOffline() }) { Text("إعادة المحاولة") }
            }
            // Reached only when saving is not running and nothing has failed.
            off.value.videosWaiting > 0 -> Text(
                "المحتوى محفوظ على الهاتف ✓  (${off.value.videosWaiting} فيديو ينتظر الواي فاي)",
                style = MaterialTheme.typography.bodySmall,
            )
            else -> Text(
                "كل المحتوى محفوظ على الهاتف ويعمل بدون إنترنت ✓",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
