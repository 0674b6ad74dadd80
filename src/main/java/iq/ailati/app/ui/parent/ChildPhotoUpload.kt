package iq.ailati.app.ui.parent

import androidx.compose.runtime.MutableState

import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.Photos

/**
 * Uploads a photo for a child and stores the returned child locally, then
 * clears the busy flag.
 */
internal suspend fun uploadChildPhoto(
    id: Long,
    bytes: ByteArray,
    msg: MutableState<String?>,
    photoBusy: MutableState<Boolean>,
) {
    attempt({ msg.value = it }) {
        val res = Repo.api.uploadPhoto(id, Photos.base64(bytes))
        // The local copy comes from the server's returned child, not from the bytes sent.
        Repo.updateChildLocal(res.child)
        msg.value = "حُفظت الصورة."
    }
    // Reset only after attempt returns, once any message has been set.
    photoBusy.value = false
}
