/*
 * Lists the family's own suggestions and other families' public ones, and hosts the form that
 * creates a new suggestion. suggestionTypes and statuses map server codes to display labels.
 * suggestionLine joins the type, the status and, for public items, the vote count into one line
 * that the detail screen also uses. SuggestionsScreen loads a SuggestionsResponse each time it
 * enters composition. The adding flag swaps the new-suggestion button for NewSuggestion, whose
 * send callback creates the suggestion on the server and then navigates to its detail route. Cards
 * in both lists open that same route.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.data.Repo
import iq.ailati.app.data.SuggestionItem
import iq.ailati.app.data.SuggestionsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Suggestion types; ideas and content requests are public, others see and vote on them. */
internal val suggestionTypes = listOf("note" to "ملاحظة", "idea" to "فكرة", "content" to "طلب محتوى", "bug" to "مشكلة", "question" to "سؤال")
/**
 * suggestionLine shows a status code that is missing from this map as the raw code, and does the
 * same for an unknown type.
 */
private val statuses = mapOf(
    "received" to "وصلنا", "reviewing" to "قيد الدراسة", "planned" to "مخطط له", "done" to "تم", "declined" to "معتذر عنه",
)

/** «فكرة · وصلنا · الأصوات: 3». */
internal fun suggestionLine(s: SuggestionItem): String =
    listOfNotNull(
        suggestionTypes.toMap()[s.type] ?: s.type,
        statuses[s.status] ?: s.status,
        if (s.isPublic) "الأصوات: ${s.votes}" else null,
    ).joinToString(" · ")

/** The family's suggestions and the public ones of other families; a new one opens its detail. */
@Composable
fun SuggestionsScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<SuggestionsResponse?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // While this is true, the first list item is the form instead of the button; it returns to
    // false on cancel or after a successful create.
    var adding by remember { mutableStateOf(false) }
    // Reloads on each return from a detail, so votes and replies stay current.
    LaunchedEffect(Unit) { attempt({ msg = it }) { data = loadSuggestions() } }
    Scaffold(topBar = { BackBar("الاقتراحات", nav) }) { pad ->
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(pad),
        ) {
            item {
                if (adding) NewSuggestion(onCancel = { adding = false }) { type, title, details, stage ->
                    msg = null
                    // adding is cleared only after newSuggestion succeeds, so a failure keeps the
                    // form composed with its typed values and shows the error below it.
                    scope.launch(Dispatchers.Main) {
                        attempt({ msg = it }) {
                            val d = Repo.api.newSuggestion(type, title, details, stage)
                            adding = false
                            // Navigates by the id in the server's reply; this screen's list is not
                            // updated here but reloads when the user comes back to it.
                            nav.navigate("suggestion/${d.suggestion.id}")
                        }
                    }
                } else Button({ adding = true; msg = null }) { Text("اقتراح جديد") }
            }
            // The error item sits between the form or button and the two lists.
            msg?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            data?.let { d ->
                item { SectionHeader("اقتراحاتي") }
                // The own-suggestions header always appears, with a placeholder line when the list
                // is empty, whereas the other families' header appears only when that list has
                // entries.
                if (d.mine.isEmpty()) item { Text("لم ترسل اقتراحاً بعد.") }
                // Keys here are the bare ids while the other list prefixes them with o, so an id
                // present in both lists still yields two distinct LazyColumn keys.
                items(d.mine, key = { it.id }) { SuggestionCard(it) { nav.navigate("suggestion/${it.id}") } }
                if (d.others.isNotEmpty()) item { SectionHeader("أفكار العائلات الأخرى") }
                items(d.others, key = { "o${it.id}" }) { SuggestionCard(it) { nav.navigate("suggestion/${it.id}") } }
            }
        }
    }
}

@Composable
private fun SuggestionCard(s: SuggestionItem, onClick: () -> Unit) {
    Card(onClick, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(s.title, fontWeight = FontWeight.Bold)
            Text(suggestionLine(s) + (if (s.voted) " · صوّتَّ لها" else ""), style = MaterialTheme.typography.bodySmall)
            // This line appears only when unread is above zero.
            if (s.unread > 0) Text("${s.unread} رد جديد", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The form for a new suggestion; a content request may name one of the children's stages. */
@Composable
private fun NewSuggestion(onCancel: () -> Unit, onSend: (String, String, String, Int?) -> Unit) {
    var type by remember { mutableStateOf("idea") }
    var title by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    var stage by remember { mutableStateOf<Int?>(null) }
    // Stages come from the signed-in family's children, de-duplicated by stage id, so two children
    // at the same stage give a single chip; with no family loaded the list is empty and the stage
    // row never shows.
    val stages = Repo.me.collectAsState().value?.children.orEmpty().map { it.stage }.distinctBy { it.id }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            suggestionTypes.forEach { (t, label) -> FilterChip(type == t, { type = t }, { Text(label) }) }
        }
        OutlinedTextField(title, { title = it }, label = { Text("العنوان") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(details, { details = it }, label = { Text("التفاصيل") }, minLines = 3, modifier = Modifier.fillMaxWidth())
        if (type == "content" && stages.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the selected chip again clears it, so at most one stage is chosen.
            stages.forEach { s -> FilterChip(stage == s.id, { stage = if (stage == s.id) null else s.id }, { Text(s.name) }) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A stage is sent only with the content type, so one chosen earlier becomes null after
            // switching to another type; title and details are trimmed first.
            Button({ onSend(type, title.trim(), details.trim(), stage.takeIf { type == "content" }) }) { Text("إرسال") }
            TextButton(onCancel) { Text("إلغاء") }
        }
    }
}
