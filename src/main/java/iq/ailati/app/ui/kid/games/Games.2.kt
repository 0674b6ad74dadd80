package iq.ailati.app.ui.kid.games

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import iq.ailati.app.child.Sfx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Flips card i; once two cards are open, checks them for a match and,
// when all pairs are found, reports 1-3 stars through onWin.
private fun CoroutineScope.memoryTap(
    cards: List<MCard>,
    open: MutableState<List<Int>>,
    matched: MutableState<Set<Int>>,
    onWin: (stars: Int) -> Unit,
    misses: MutableIntState,
    i: Int,
) {
    // Taps are ignored while two cards are still open, so none land during the match check's
    // delay.
    if (i in open.value || cards[i].key in matched.value || open.value.size == 2) return
    open.value = open.value + i
    if (open.value.size != 2) return
    launch {
        val (a, b) = open.value
        if (cards[a].key == cards[b].key) {
            delay(350)
            Sfx.play(Sfx.S.SUCCESS)
            matched.value = matched.value + cards[a].key
            open.value = emptyList()
            // Each key covers two cards, so this compares found pairs against half the deck.
            if (matched.value.size * 2 != cards.size) return@launch
            delay(500)
        } else {
            misses.intValue++
            delay(900)
            Sfx.play(Sfx.S.OOPS)
            // The 900 ms wait leaves a mismatched pair visible before both flip back.
            open.value = emptyList()
            return@launch
        }
        val stars = when {
            // With 12 cards, up to 6 misses earns 3 stars, up to 12 earns 2, more earns 1.
            misses.intValue <= cards.size / 2 -> 3
            misses.intValue <= cards.size -> 2
            else -> 1
        }
        onWin(stars)
    }
}
