package iq.ailati.app.ui.parent

import androidx.compose.runtime.MutableState

import iq.ailati.app.data.Repo

/** Deletes the child server-side, saves the returned session and pops back, or reports the error. */
internal suspend fun deleteChildAndExit(id: Long, msg: MutableState<String?>, exit: () -> Unit) {
    attempt({ msg.value = it }) {
        val res = Repo.api.deleteChild(id)
        // If the delete call throws, no session is saved and no navigation happens.
        Repo.saveSession(res)
        exit()   // leave the settings screen
    }
}
