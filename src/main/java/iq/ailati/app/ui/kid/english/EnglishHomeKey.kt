/*
 * Maps a grid index to its item's key through items[index].
 */
package iq.ailati.app.ui.kid.english

class EnglishHomeKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
