/*
 * Animates the pager back one page, and coerceAtLeast keeps it on page 0 there.
 */
package iq.ailati.app.ui.kid.english

internal class EnCardsScrollBack(private val pager: androidx.compose.foundation.pager.PagerState) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        pager.animateScrollToPage((pager.currentPage - 1).coerceAtLeast(0))
    }


}
