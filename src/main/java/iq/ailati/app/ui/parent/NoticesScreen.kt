/*
 * Shows the family's notices from Repo.notices as a list of cards and asks Repo to refresh them
 * once when the screen enters composition. The list is read through collectAsState, so whatever
 * Repo publishes in that flow after refreshNotices or markNoticesRead recomposes the screen.
 * Unread notices differ in two ways: a primary-container colour and a leading dot. A "mark all
 * read" button heads the list only while the unread count is above zero.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.data.Repo
import kotlinx.coroutines.launch

/** The family's notices; unread ones stand out until marked read. */
@Composable
fun NoticesScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    val notices by Repo.notices.collectAsState()
    // Keyed on Unit, so this runs once each time the screen enters composition and not on
    // recomposition; returning to the screen refreshes again.
    LaunchedEffect(Unit) { Repo.refreshNotices() }
    Scaffold(topBar = { BackBar("الإشعارات", nav) }) { pad ->
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(pad),
        ) {
            // The launch uses the remembered scope, so a pending markNoticesRead is cancelled if
            // the screen leaves composition.
            if (notices.unread > 0) item {
                OutlinedButton({ scope.launch { Repo.markNoticesRead() } }) { Text("تعليم الكل كمقروء") }
            }
            // The empty placeholder is its own item, so the mark-all button can still show above
            // it when the unread count is positive.
            if (notices.notifications.isEmpty()) item { Text("لا إشعارات بعد.") }
            // Keys let LazyColumn keep each card's identity across refreshes; two notices with the
            // same id would make LazyColumn throw.
            items(notices.notifications, key = { it.id }) { n ->
                Card(
                    Modifier.fillMaxWidth(),
                    colors = if (n.read) CardDefaults.cardColors() else CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        // The dot repeats the unread state in text, so it is visible without
                        // relying on the card colour.
                        Text((if (n.read) "" else "● ") + n.title, fontWeight = FontWeight.Bold)
                        if (n.body.isNotBlank()) Text(n.body)
                        // Cuts an ISO-style timestamp down to minutes, e.g. "yyyy-MM-ddTHH:mm:ss…"
                        // becomes "yyyy-MM-dd HH:mm"; a string shorter than 16 characters is kept
                        // whole.
                        Text(n.createdAt.take(16).replace('T', ' '), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
