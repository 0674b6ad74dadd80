package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.pager.PagerState
import iq.ailati.app.data.EnWord

/** Animates the pager to the next page, clamped to the word count. */
internal suspend fun scrollToNextPage(pager: PagerState, words: List<EnWord>) {
    // With 5 words, page 4 goes to 5, and page 5 stays at 5.
    pager.animateScrollToPage((pager.currentPage + 1).coerceAtMost(words.size))
}
