package iq.ailati.app.ui.kid.english

import androidx.compose.runtime.MutableState
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo

/** Awards the stars, plays the success sound and stores (stars, gained) as the result. */
internal suspend fun finishEnGame(child: Child, template: String, stationId: Long, stars: Int, result: MutableState<Pair<Int, Int>>) {
    // Each template and station pair gets its own key, e.g. "en:a:7".
    val key = "en:$template:$stationId"
    val gained = Repo.awardStars(child.id, key, stars)
    Sfx.play(Sfx.S.SUCCESS)
    // Set last, after the award and sound.
    result.value = stars to gained
}
