/*
 * Turns a per-item content type function into a lookup by list index.
 */
package iq.ailati.app.ui.kid

/** Items content type lookup. */
internal class MineItemsContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])

}
