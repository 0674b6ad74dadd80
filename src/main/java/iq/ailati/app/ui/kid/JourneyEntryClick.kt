package iq.ailati.app.ui.kid

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/** Click handler: show the "blocked" message for locked entries, navigate otherwise. */
private fun journeyEntryClick(
    e: Entry,
    nav: NavController,
    blockedMsg: MutableState<Boolean>,
): () -> Unit = {
    if (e.locked) {
        // A locked entry never navigates and only raises the blocked-message flag.
        blockedMsg.value = true
    } else {
        nav.navigate(e.route)
    }
}
