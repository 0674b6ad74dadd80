/*
 * Adapts a span function that works per item to the grid's callback by index, passing the span
 * scope through unchanged.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpanAt(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(s: LazyGridItemSpanScope, i: Int): GridItemSpan = span(s, items[i]) }
