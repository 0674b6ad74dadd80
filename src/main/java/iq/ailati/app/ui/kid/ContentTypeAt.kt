/*
 * Maps a grid index to the content type of its item.
 */
package iq.ailati.app.ui.kid

class ContentTypeAt(private val ct: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = ct(items[i]) }
