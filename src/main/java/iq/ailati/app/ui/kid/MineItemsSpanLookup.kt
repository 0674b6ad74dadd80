/*
 * Turns a per-item span function into an index-based one for a lazy grid.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Items span lookup. */
internal class MineItemsSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is passed through unchanged, and an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan =
        span(scope, items[it])

}
