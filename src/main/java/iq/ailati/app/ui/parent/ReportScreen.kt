/*
 * Shows a child's activity report for a window of 7 or 30 days. ReportScreen holds the chosen
 * window, the loaded report and an error message. Tapping a chip changes days, which restarts the
 * LaunchedEffect keyed on it, so the message is cleared and the report is fetched again. The
 * private Report renders each part of the response as section headers and plain text lines, and
 * skips optional sections when their lists are empty or their values are null.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.data.ReportResponse
import iq.ailati.app.data.Repo

/** What a child did over the last 7 or 30 days (Api.report). */
@Composable
fun ReportScreen(nav: NavController, id: Long) {
    // Starts at 7 to match the first chip; the chips only ever assign 7 or 30.
    var days by remember { mutableIntStateOf(7) }
    var r by remember { mutableStateOf<ReportResponse?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // r is not cleared before a reload, so the previous figures stay on screen while the new
    // report loads and after a failed load.
    LaunchedEffect(days) { msg = null; attempt({ msg = it }) { r = Repo.api.report(id, days) } }
    // Uses a generic label when Repo.child finds no child for this id.
    Scaffold(topBar = { BackBar("تقرير ${Repo.child(id)?.nickname ?: "الطفل"}", nav) }) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(7 to "آخر 7 أيام", 30 to "آخر 30 يوماً").forEach { (d, label) ->
                    FilterChip(selected = days == d, onClick = { days = d }, label = { Text(label) })
                }
            }
            msg?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            r?.let { Report(it) }
        }
    }
}

@Composable
private fun Report(r: ReportResponse) {
    // Usage rows are grouped by sectionName, or by the section code when the name is blank, and
    // their minutes are summed; two rows of 10 and 15 minutes for one section print as a single
    // 25-minute line.
    SectionHeader("وقت الاستخدام: ${minutesLabel(r.totalMinutes)}")
    // Per section over the period, the longest first.
    r.usage.groupBy { it.sectionName.ifBlank { it.section } }.mapValues { (_, u) -> u.sumOf { it.minutes } }
        .entries.sortedByDescending { it.value }.forEach { (s, m) -> Text("$s: ${minutesLabel(m)}") }

    SectionHeader("ما أكمله (${r.completed.size})")
    if (r.completed.isEmpty()) Text("لم يُكمل شيئاً في هذه الفترة.")
    // Only the first 10 characters of completedAt are shown; an item without that value shows just
    // its title.
    r.completed.forEach { Text("✓ ${it.title}" + (it.completedAt?.let { d -> " · ${d.take(10)}" } ?: "")) }

    if (r.skills.isNotEmpty()) {
        SectionHeader("المهارات")
        r.skills.forEach { Text("${it.name}: ${it.n}") }
    }
    SectionHeader("الاختبارات")
    // When avgPct is null, only the attempt count is printed.
    Text("المحاولات: ${r.quizzes.attempts}" + (r.quizzes.avgPct?.let { " · متوسط الدرجة $it%" } ?: ""))

    if (r.stickers.isNotEmpty()) {
        SectionHeader("الملصقات")
        Text(r.stickers.joinToString("، ") { it.name })
    }
    // The English block appears only when the report carries it; levelAr falls back to levelEn
    // when blank, and the accuracy and newly mastered lines are each optional.
    r.english?.let { e ->
        SectionHeader("الإنجليزية")
        Text("المستوى ${e.levelNo}: ${e.levelAr.ifBlank { e.levelEn }}")
        Text("كلمات تعرّف عليها: ${e.wordsSeen} من ${e.totalWords} · أتقن ${e.mastered}")
        e.accuracy?.let { Text("دقة الإجابات: $it%") }
        if (e.newMastered.isNotEmpty()) Text("أتقن حديثاً: " + e.newMastered.joinToString("، ") { "${it.en} (${it.ar})" })
    }
    if (r.talkPrompts.isNotEmpty()) {
        SectionHeader("تحدّث معه عن")
        // Each prompt prints its text, followed by the related title in a small, light style.
        r.talkPrompts.forEach {
            Text("• ${it.promptText}")
            Text(it.title, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Light)
        }
    }
}
