/*
 * Loads one suggestion by id and shows it, with a vote button when it is public and a message
 * thread with a reply box when it belongs to the family. Every server call here returns a fresh
 * SuggestionDetail that replaces d, so a vote or a sent message redraws the whole screen from the
 * response. The local act helper wraps such calls: it clears the error, sets busy to disable the
 * buttons, and clears busy once the coroutine ends. Errors from the first load and from actions
 * all land in msg, which is shown below the content.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import iq.ailati.app.data.SuggestionDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One suggestion: its details, a vote when public, and the messages with the team when it is ours. */
@Composable
fun SuggestionDetailScreen(nav: NavController, id: Long) {
    val scope = rememberCoroutineScope()
    var d by remember { mutableStateOf<SuggestionDetail?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // busy is set in the click handler before launch rather than inside the coroutine, so the
    // disabled state does not wait for the coroutine to be dispatched.
    fun act(block: suspend () -> Unit) {
        msg = null; busy = true
        scope.launch(Dispatchers.Main) { attempt({ msg = it }) { block() }; busy = false }
    }
    // Keyed on id, so a different id reloads; if the load fails, d stays null and only the error
    // text appears.
    LaunchedEffect(id) { attempt({ msg = it }) { d = Repo.api.suggestion(id) } }
    Scaffold(topBar = { BackBar("الاقتراح", nav) }) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            d?.let { dd ->
                val s = dd.suggestion
                Text(s.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(suggestionLine(s) + (s.createdAt?.let { " · ${it.take(10)}" } ?: ""), style = MaterialTheme.typography.bodySmall)
                if (s.details.isNotBlank()) Text(s.details)
                s.declineReason?.let { Text("سبب الاعتذار: $it", color = MaterialTheme.colorScheme.error) }
                if (s.isPublic) {
                    // remove = true withdraws the vote; the returned detail carries the new voted
                    // flag and vote count, and that is what swaps this button for the other one.
                    if (s.voted) OutlinedButton({ act { d = Repo.api.vote(id, remove = true) } }, enabled = !busy) { Text("إلغاء صوتي") }
                    else Button({ act { d = Repo.api.vote(id, remove = false) } }, enabled = !busy) { Text("أؤيد هذه الفكرة") }
                }
                if (s.isMine) {
                    SectionHeader("المراسلة")
                    if (dd.messages.isEmpty()) Text("لا رسائل بعد. اكتب للفريق إن أردت إضافة شيء.")
                    dd.messages.forEach { m ->
                        val ours = m.from == "family"
                        Card(
                            Modifier.fillMaxWidth(),
                            colors = if (ours) CardDefaults.cardColors() else CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer),
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                // On the family's own messages, the sender name is shown when
                                // present; otherwise a default label is used.
                                Text(if (ours) m.name ?: "أنت" else "فريق عائلتي", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                                Text(m.message)
                                // Keeps the first 16 characters and turns the T separator into a
                                // space, so a date-T-time value reads as date and time.
                                m.createdAt?.let { Text(it.take(16).replace('T', ' '), style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                    OutlinedTextField(text, { text = it }, label = { Text("رسالتك") }, modifier = Modifier.fillMaxWidth())
                    // The text is trimmed before sending and cleared only after the call returns,
                    // so a failed send leaves the draft in the field.
                    Button({ act { d = Repo.api.suggestionMessage(id, text.trim()); text = "" } }, enabled = !busy) { Text("إرسال") }
                }
            }
            msg?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
