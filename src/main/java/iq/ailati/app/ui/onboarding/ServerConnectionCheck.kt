package iq.ailati.app.ui.onboarding

import androidx.compose.runtime.MutableState
import iq.ailati.app.data.ApiException
import iq.ailati.app.data.Repo

/**
 * Expects prefs to already hold the new server URL to test; old is written back there only when
 * config fails.
 */
internal suspend fun checkServerConnection(
    old: String, url: MutableState<String>, msg: MutableState<String?>,
    busy: MutableState<Boolean>) {
    // A null exception message clears the message.
    msg.value = try {
        Repo.api.config()
        url.value = Repo.prefs.serverUrl
        // Catalog sync failures are ignored; the connection itself succeeded.
        if (Repo.prefs.token != null) runCatching { Repo.syncCatalog(true) }
        "تم الاتصال بنجاح ✓"
    } catch (e: ApiException) {
        // Restore the previous server URL when the new one is unreachable.
        Repo.prefs.serverUrl = old
        e.message
    }
    busy.value = false
}
