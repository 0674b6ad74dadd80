/*
 * Edits the server address. The typed text is trimmed on every change and rejected if it is blank
 * or if OkHttp cannot parse it after Prefs.normalizeServer. Otherwise it is written to prefs, and
 * checkServerConnection runs. The old address is read first and handed to that check along with
 * the url, message and busy states. busy is raised before the check and disables the button while
 * it is set.
 */
package iq.ailati.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.BuildConfig
import iq.ailati.app.data.Prefs
import iq.ailati.app.data.Repo
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Server address: stored normalized, checked with config, the old one restored on failure. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    // The built-in placeholder is no address to edit: the field starts empty.
    val url = remember { mutableStateOf(Repo.prefs.serverUrl.takeIf { it != BuildConfig.DEFAULT_SERVER } ?: "") }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Scaffold(topBar = { TopAppBar(title = { Text("الخادم") }, navigationIcon = { ServerBackButton(nav) }) }) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("اكتب عنوان خادم «عائلتي» كما أعطاك إياه المسؤول، مثل: 192.168.1.10 أو example.com", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                url.value, { url.value = it.trim() },
                label = { Text("عنوان الخادم") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            // The old address is read before the new one is written, and busy is raised before the
            // coroutine starts.
            Button(
                onClick = {
                    msg.value = null
                    // An address OkHttp cannot parse never reaches prefs.
                    if (url.value.isBlank() || Prefs.normalizeServer(url.value).toHttpUrlOrNull() == null) {
                        // Shown for a blank or unparsable entry; prefs stay untouched.
                        msg.value = "اكتب عنوان خادم صالحاً."
                        return@Button
                    }
                    busy.value = true
                    val old = Repo.prefs.serverUrl
                    Repo.prefs.serverUrl = url.value
                    scope.launch { checkServerConnection(old, url, msg, busy) }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(if (busy.value) "جارٍ الفحص…" else "فحص وحفظ") }
            // Shows the validation error or whatever checkServerConnection writes to msg.
            msg.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
