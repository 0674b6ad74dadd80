/*
 * Shows the app name, the build version, an about text, the owner and contact links, all read from
 * Repo.info. Repo.info is collected as Compose state, so the screen first shows the current value
 * and recomposes when a refresh publishes a new one. A blank text, owner, contact or privacy
 * address is left out rather than shown empty. BackBar is the top bar here, and its back arrow
 * pops the navigation stack.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.BuildConfig
import iq.ailati.app.data.Repo

/** The top bar of the parent's sub-screens: a title and a back arrow that pops [nav]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackBar(title: String, nav: NavController) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
    )
}

/** The version and the maker's contacts from config (Repo.info). */
@Composable
fun AboutScreen(nav: NavController) {
    val info by Repo.info.collectAsState()
    val a = info.about
    val uri = LocalUriHandler.current
    // Keyed on Unit, this refresh runs once when the screen enters composition, not on every
    // recomposition; its result arrives only through Repo.info.
    LaunchedEffect(Unit) { Repo.refreshInfo() }
    // Blank contacts are left out; a phone without an app for the link stays as it is.
    @Composable fun Link(label: String, value: String, url: String) {
        if (value.isNotBlank()) TextButton({ runCatching { uri.openUri(url) } }) { Text("$label: $value") }
    }
    Scaffold(topBar = { BackBar("عن التطبيق", nav) }) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("عائلتي", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("الإصدار ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodySmall)
            if (a.text.isNotBlank()) Text(a.text)
            if (a.owner.isNotBlank()) Text(a.owner, fontWeight = FontWeight.Bold)
            // Only digits and '+' are kept for the dial link, so "+1 (555) 0100" becomes
            // "tel:+15550100", while the label still shows the raw text.
            Link("الهاتف", a.phone, "tel:${a.phone.filter { it.isDigit() || it == '+' }}")
            Link("واتساب", a.whatsapp, "https://wa.me/${a.whatsapp.filter { it.isDigit() }}")
            Link("البريد", a.email, "mailto:${a.email}")
            // This is wrapped in runCatching like Link, so a phone with no handler for the address
            // does not crash the screen.
            if (info.privacyUrl.isNotBlank()) TextButton({ runCatching { uri.openUri(info.privacyUrl) } }) { Text("سياسة الخصوصية") }
        }
    }
}
