/*
 * Collects a family PIN twice through PinPad and, when both entries match, sends it to the server,
 * stores the session it returns and leaves the screen. Three remembered values hold the state:
 * first keeps the pending entry, msg the error under the pad, and busy whether a save is running.
 * Each submission is routed by the when: store the first entry, reset on a mismatch, or launch the
 * save on the main dispatcher.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.PinPad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The family PIN, typed twice; it lets a parent take a child out of the kid world. */
@Composable
fun PinSetupScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    // The first entry while the second is awaited.
    var first by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Set only while the save coroutine runs; any submission that arrives while it is true falls
    // into the first branch and is ignored.
    var busy by remember { mutableStateOf(false) }
    Scaffold(topBar = { BackBar("رمز ولي الأمر", nav) }) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState())) {
            PinPad(
                title = if (first == null) "اختر رمزاً من ٤ إلى ٦ أرقام" else "أعد كتابة الرمز للتأكيد",
                subtitle = "به يخرج الطفل من عالمه على الهواتف.",
                error = msg,
                onSubmit = { pin ->
                    val f = first
                    when {
                        busy -> Unit
                        f == null -> { first = pin; msg = null }
                        // A mismatch throws away the first entry too, so typing 1234 and then 1243
                        // brings back the first-prompt title and the parent starts over.
                        f != pin -> { first = null; msg = "الرمزان غير متطابقين. أعد المحاولة." }
                        else -> scope.launch(Dispatchers.Main) {
                            busy = true; msg = null
                            // The new family data carries the PIN hash the kid side checks.
                            attempt({ msg = it; first = null }) { Repo.saveSession(Repo.api.setPin(pin)); nav.popBackStack() }
                            // Runs once attempt has returned, whether it succeeded or failed, so
                            // the pad accepts input again.
                            busy = false
                        }
                    }
                },
            )
        }
    }
}
