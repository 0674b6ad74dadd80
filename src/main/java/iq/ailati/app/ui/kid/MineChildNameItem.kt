/*
 * Renders a large title for a lazy grid item, made of a fixed Arabic prefix followed by the given
 * child's nickname.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iq.ailati.app.data.Child

/** Stickers title with the child's nickname. */
internal class MineChildNameItem(
    private val child: Child,
) {
    /**
     * Declared as an extension on LazyGridItemScope, so it can only be called from inside a lazy
     * grid item's content.
     */
    @Composable
    fun LazyGridItemScope.invoke() {
        Text(
            "ملصقات ${child.nickname}",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
