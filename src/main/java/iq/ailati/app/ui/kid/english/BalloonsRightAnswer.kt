/*
 * Handles a correct balloon pick by playing the hype reaction and recording the word as answered
 * with the first-try flag. It then speaks the word plus praise for its level, pauses 1.5 seconds,
 * and either moves to the next round or finishes.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.runtime.MutableIntState
import iq.ailati.app.data.Child
import iq.ailati.app.data.En
import iq.ailati.app.data.EnWord
import kotlinx.coroutines.delay

internal suspend fun balloonsRightAnswer(
    hype: Hype,
    child: Child,
    template: String,
    w: EnWord,
    first: Boolean,
    stage: String,
    rs: List<Round>,
    onWin: (Int) -> Unit,
    index: MutableIntState,
    misses: MutableIntState,
) {
    hype.right()
    En.answer(child.id, w.id, template, true, first)
    val words = En.wordSay(w)
    val level = En.levelOf(w.stationId)
    // If the word's station has no level, the praise uses level number 1.
    say(words + En.praise(stage, level?.no ?: 1))
    delay(1500)
    // With five rounds, index 3 advances to 4, but index 4 calls onWin with stars computed from
    // the misses and the round count.
    if (index.intValue + 1 < rs.size) {
        index.intValue = index.intValue + 1
    } else {
        onWin(starsFor(misses.intValue, rs.size))
    }
}
