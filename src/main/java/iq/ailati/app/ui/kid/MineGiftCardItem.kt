/*
 * Renders a tappable gift card for a lazy grid by comparing the child's star count with the gift's
 * star goal. That one comparison sets the card's tint and picks which of two spoken messages plays
 * on tap. The card body is drawn by MineGiftCardContent, which receives the same values along with
 * the computed flag.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.ui.theme.LocalKidColors

/** Gift card with star progress. */
internal class MineGiftCardItem(
    private val stars: Int,
    private val giftStars: Int?,
    private val child: Child,
    private val giftTitle: String,
) {
    @Composable
    fun LazyGridItemScope.invoke() {
        // giftStars must be non-null here or this throws. With stars 5 and giftStars 5, ready is
        // true; with stars 4, it is false.
        val ready = stars >= giftStars!!
        // When ready is true, the card uses starGold at 30% alpha; otherwise it uses the theme's
        // surface colour.
        KidCard(
            modifier = Modifier.fillMaxWidth(),
            color = if (ready) starGold.copy(alpha = 0.3f) else LocalKidColors.current.surface,
            onClick = remember(ready) {
                {
                    Speaker.speak(
                        if (ready) "\u0631\u064e\u0627\u0626\u0650\u0639\u064c \u064a\u064e\u0627 {\u0627\u0644\u0627\u0633\u0645}! {\u0647\u064e\u062f\u0650\u064a\u064e\u0651\u062a\u064f\u0643\u064e \u062a\u064e\u0646\u0652\u062a\u064e\u0638\u0650\u0631\u064f\u0643\u064e|\u0647\u064e\u062f\u0650\u064a\u064e\u0651\u062a\u064f\u0643\u0650 \u062a\u064e\u0646\u0652\u062a\u064e\u0638\u0650\u0631\u064f\u0643\u0650}."
                        else "\u0643\u064f\u0644\u064f\u0651 \u0646\u064e\u062c\u0652\u0645\u064e\u0629\u064d {\u062a\u064f\u0642\u064e\u0631\u0650\u0651\u0628\u064f\u0643\u064e|\u062a\u064f\u0642\u064e\u0631\u0650\u0651\u0628\u064f\u0643\u0650} \u0645\u0650\u0646\u064e \u0627\u0644\u0652\u0647\u064e\u062f\u0650\u064a\u064e\u0651\u0629\u0650."
                    )
                }
            },
        ) { MineGiftCardContent(stars, giftStars, ready, child, giftTitle) }
    }
}
