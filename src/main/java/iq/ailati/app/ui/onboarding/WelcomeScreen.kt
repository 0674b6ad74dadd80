/*
 * Handles signing in a parent, creating a family, resetting a password and pairing this phone as a
 * child's, switching between them with a saveable mode string. Every server action goes through
 * call(), which rejects blank required fields, raises busy and runs the request on the main
 * dispatcher inside attempt, whose failures land in msg. Login and registration end in signedIn,
 * which saves the session, starts a catalog sync in the app scope and replaces the welcome route
 * with the family home. Pairing saves the session the same way but enters child mode when it can
 * name a child. Registration mode also fills src and, when empty, the invite code from the install
 * referrer or a server guess.
 */
package iq.ailati.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.BuildConfig
import iq.ailati.app.LocalActions
import iq.ailati.app.data.MeResponse
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.parent.attempt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Values sent as heard_from, with their labels.
private val heardOptions = listOf(
    "friend" to "صديق أو قريب", "facebook" to "فيسبوك", "instagram" to "إنستغرام",
    "tiktok" to "تيك توك", "youtube" to "يوتيوب", "other" to "غير ذلك",
)

/** Stores the session, syncs the catalog in the background and opens the family home. */
private suspend fun signedIn(nav: NavController, res: MeResponse) {
    // Saved before navigating, so the family home starts with the session in place.
    Repo.saveSession(res)
    // Catalog sync failures are ignored; the family home works without it.
    Repo.appScope.launch { runCatching { Repo.syncCatalog(true) } }
    // Removes welcome from the back stack, so back does not return here.
    nav.navigate("family") { popUpTo("welcome") { inclusive = true } }
}

/** Sign in, a new family, password reset, or this phone paired as a child's. */
@Composable
fun WelcomeScreen(nav: NavController) {
    // Provides enterChildMode for the pairing path.
    val actions = LocalActions.current
    val scope = rememberCoroutineScope()
    // Already signed in: straight to the family home.
    LaunchedEffect(Unit) { if (Repo.prefs.token != null) nav.navigate("family") { popUpTo("welcome") { inclusive = true } } }
    // login | register | forgot | pair
    var mode by rememberSaveable { mutableStateOf("login") }
    // Saveable fields survive rotation and process restore; password, msg and busy use plain
    // remember and are lost then.
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    // null means no answer, and it is sent as is when registering.
    var heard by rememberSaveable { mutableStateOf<String?>(null) }
    var src by rememberSaveable { mutableStateOf<String?>(null) }
    var code by rememberSaveable { mutableStateOf("") }
    // Once true, the code and new-password fields appear under the reset button.
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The invite code comes from the install referrer, else the server's guess; src from the referrer.
    LaunchedEffect(mode) {
        if (mode != "register") return@LaunchedEffect
        // A failed referrer read gives an empty map, so src becomes null and the guess comes from
        // the server.
        val ref = runCatching { Repo.installReferrer() }.getOrDefault(emptyMap())
        src = ref["src"]
        val guess = ref["i"] ?: Repo.api.inviteGuess()
        // A code already typed is kept; the effect runs again each time the mode switches to
        // register.
        if (invite.isBlank() && guess != null) invite = guess
    }

    // Runs one server call with the busy flag up; a failure shows its message.
    fun call(vararg need: String, block: suspend () -> Unit) {
        msg = null
        // Checked on the raw values, so a field holding only spaces is rejected and no request
        // starts.
        if (need.any { it.isBlank() }) { msg = "املأ كل الحقول."; return }
        // Raised before the launch and cleared after attempt returns, so the buttons stay disabled
        // during the request.
        busy = true
        // Main: navigation and child mode need the main thread after the calls' IO hops.
        scope.launch(Dispatchers.Main) { attempt({ msg = it }) { block() }; busy = false }
    }
    // Switching modes keeps the typed login, phone, email and code but clears the password and
    // message.
    fun go(m: String) { mode = m; msg = null; password = "" }

    Scaffold { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("عائلتي", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text("قصص وألعاب آمنة لأطفالك، بالعربي وبدون إنترنت.", style = MaterialTheme.typography.bodyMedium)
            // No server configured yet (the built-in placeholder): offer to set one.
            if (!BuildConfig.FIXED_SERVER && Repo.prefs.serverUrl == BuildConfig.DEFAULT_SERVER) {
                Text("التطبيق يحتاج عنوان خادمه أولاً.", color = MaterialTheme.colorScheme.error)
                Button({ nav.navigate("server") }) { Text("ضبط الخادم") }
            }
            val field = Modifier.fillMaxWidth()
            val hidden = PasswordVisualTransformation()
            when (mode) {
                "login" -> {
                    OutlinedTextField(login, { login = it }, label = { Text("رقم الهاتف أو البريد") }, singleLine = true, modifier = field)
                    OutlinedTextField(password, { password = it }, label = { Text("كلمة السر") }, singleLine = true,
                        visualTransformation = hidden, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = field)
                    // The login is trimmed when sent; the password never is.
                    Button({ call(login, password) { signedIn(nav, Repo.api.login(login.trim(), password)) } },
                        enabled = !busy, modifier = field.height(52.dp)) { Text("دخول") }
                    TextButton({ go("forgot") }) { Text("نسيت كلمة السر؟") }
                    TextButton({ go("register") }) { Text("إنشاء عائلة جديدة") }
                    TextButton({ go("pair") }) { Text("هذا هاتف طفلي") }
                }
                "register" -> {
                    Text("عائلة جديدة", style = MaterialTheme.typography.titleLarge)
                    OutlinedTextField(phone, { phone = it }, label = { Text("رقم الهاتف") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = field)
                    OutlinedTextField(email, { email = it }, label = { Text("البريد الإلكتروني") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = field)
                    OutlinedTextField(password, { password = it }, label = { Text("كلمة السر") }, singleLine = true,
                        visualTransformation = hidden, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = field)
                    // Trimmed, upper-cased and cut to 6 characters, so typing "ab12cd9" leaves
                    // "AB12CD".
                    OutlinedTextField(invite, { invite = it.trim().uppercase().take(6) }, label = { Text("رمز الدعوة (اختياري)") }, singleLine = true, modifier = field)
                    Text("من أين سمعت عن «عائلتي»؟", modifier = field)
                    FlowRow(field, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping the selected chip clears the answer; tapping another chip
                        // replaces it.
                        heardOptions.forEach { (k, label) ->
                            FilterChip(selected = heard == k, onClick = { heard = if (heard == k) null else k }, label = { Text(label) })
                        }
                    }
                    // Read on each recomposition from Repo.info. The link appears only when the
                    // URL is not blank, and a failure to open it is swallowed.
                    val privacy = Repo.info.collectAsState().value.privacyUrl
                    val uri = LocalUriHandler.current
                    Text("بالتسجيل توافق على سياسة الخصوصية.", style = MaterialTheme.typography.bodySmall)
                    if (privacy.isNotBlank()) TextButton({ runCatching { uri.openUri(privacy) } }) { Text("سياسة الخصوصية") }
                    Button({
                        call(phone, email, password) {
                            // invite may be blank since it is optional, and heard and src may be
                            // null.
                            signedIn(nav, Repo.api.register(phone.trim(), email.trim(), password, heard, invite, src))
                        }
                    }, enabled = !busy, modifier = field.height(52.dp)) { Text("إنشاء الحساب") }
                    TextButton({ go("login") }) { Text("لدي حساب: دخول") }
                }
                "forgot" -> {
                    Text("استعادة كلمة السر", style = MaterialTheme.typography.titleLarge)
                    OutlinedTextField(email, { email = it }, label = { Text("البريد الإلكتروني") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = field)
                    Button({
                        call(email) {
                            val r = Repo.api.forgot(email.trim())
                            // A debug server hands the code back directly.
                            r.debugCode?.let { code = it }
                            // The code entry appears after the request succeeds, whether or not a
                            // debug code came back.
                            codeSent = true
                            msg = "أرسلنا رمز الاستعادة إلى بريدك."
                        }
                    }, enabled = !busy, modifier = field) { Text("أرسل رمز الاستعادة") }
                    if (codeSent) {
                        OutlinedTextField(code, { code = it.trim() }, label = { Text("رمز الاستعادة") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = field)
                        OutlinedTextField(password, { password = it }, label = { Text("كلمة السر الجديدة") }, singleLine = true,
                            visualTransformation = hidden, modifier = field)
                        Button({
                            call(email, code, password) {
                                Repo.api.resetPassword(email.trim(), code, password)
                                // The email becomes the login field's value, and the reset fields
                                // are cleared for next time.
                                login = email.trim(); codeSent = false; code = ""
                                // go clears msg, so the success message must be set after it.
                                go("login")
                                msg = "تغيّرت كلمة السر. ادخل بها الآن."
                            }
                        }, enabled = !busy, modifier = field.height(52.dp)) { Text("تغيير كلمة السر") }
                    }
                    TextButton({ go("login") }) { Text("رجوع إلى الدخول") }
                }
                "pair" -> {
                    Text("هاتف الطفل", style = MaterialTheme.typography.titleLarge)
                    Text("على هاتفك: عائلتي ← «ربط هاتف الطفل»، ثم اكتب هنا الرمز الظاهر.", style = MaterialTheme.typography.bodyMedium)
                    OutlinedTextField(code, { code = it.trim() }, label = { Text("رمز الربط") }, singleLine = true, modifier = field)
                    Button({
                        call(code) {
                            // Pairing skips signedIn: it saves the session and starts the sync
                            // itself, then chooses between child mode and the family home.
                            val res = Repo.api.pair(code)
                            Repo.saveSession(res)
                            Repo.appScope.launch { runCatching { Repo.syncCatalog(true) } }
                            // The device record names the child; child mode starts at once.
                            val id = res.device.childId ?: res.children.firstOrNull()?.id
                            // A single child id enters child mode; with no id, the family route
                            // replaces welcome.
                            if (id != null) actions.enterChildMode(listOf(id))
                            else nav.navigate("family") { popUpTo("welcome") { inclusive = true } }
                        }
                    }, enabled = !busy, modifier = field.height(52.dp)) { Text("ربط هذا الهاتف") }
                    TextButton({ go("login") }) { Text("رجوع إلى الدخول") }
                }
            }
            // One message line shared by all modes, for validation errors, call failures and
            // success notes.
            msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Hidden in builds with a fixed server, which also hides the setup prompt above.
            if (!BuildConfig.FIXED_SERVER) TextButton({ nav.navigate("server") }) { Text("عنوان الخادم") }
        }
    }
}
