/*
 * Fetches a pairing code for child id from Repo.api and shows it large with instructions for the
 * child's phone. A local load routine drives three pieces of remembered state: the current code,
 * an error message and a busy flag. It runs once per id on entry and again from the "new code"
 * button. Errors reach the screen as text through attempt from ParentKit, so a failed request
 * shows a message instead of crashing. The child's nickname is read from Repo for the title and
 * instructions.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import iq.ailati.app.data.PairingCode
import iq.ailati.app.data.Repo
import kotlinx.coroutines.launch

/** A one-time code for the child's phone; typed there under «هذا هاتف طفلي». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PairScreen(nav: NavController, id: Long) {
    val scope = rememberCoroutineScope()
    // Stays null until the first successful fetch; while null, no code or expiry line is drawn.
    var code by remember { mutableStateOf<PairingCode?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Order matters: busy is set and the old message is cleared before the call, and busy is reset
    // afterwards. A failed request sets msg but leaves any previous code on screen beside the
    // error.
    suspend fun load() { busy = true; msg = null; attempt({ msg = it }) { code = Repo.api.pairingCode(id) }; busy = false }
    // Keyed on id, so opening the screen for another child restarts this and fetches that child's
    // code.
    LaunchedEffect(id) { load() }
    // Falls back to a generic word when Repo has no child for this id. It is read directly on each
    // recomposition and is not state-backed.
    val name = Repo.child(id)?.nickname ?: "الطفل"
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("ربط هاتف $name") },
            navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
        )
    }) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("على هاتف $name:", fontWeight = FontWeight.Bold)
                Text("١. ثبّت «عائلتي» وافتحه.")
                Text("٢. اضغط «هذا هاتف طفلي».")
                Text("٣. اكتب هذا الرمز واضغط «ربط هذا الهاتف».")
            }
            // The code and its validity line appear together, only once a code has loaded.
            code?.let {
                Text(it.code, fontSize = 44.sp, letterSpacing = 6.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                // Rounds the seconds up to whole minutes: 600 gives 10, 61 gives 2, 59 gives 1,
                // and 0 gives 0.
                Text("صالح لمدة ${(it.expiresInSec + 59) / 60} دقيقة، ولمرة واحدة.", style = MaterialTheme.typography.bodySmall)
            }
            msg?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while a load runs, so the button cannot start overlapping requests.
            OutlinedButton({ scope.launch { load() } }, enabled = !busy) { Text("رمز جديد") }
        }
    }
}
