/*
 * Maps a list index to a key by applying the per-item key function.
 */
package iq.ailati.app.ui.kid

/** Items key lookup. */
internal class MineItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

}
