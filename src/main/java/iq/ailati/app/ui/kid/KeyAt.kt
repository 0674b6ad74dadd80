/*
 * Turns an item key function into a lookup by index over items.
 */
package iq.ailati.app.ui.kid

class KeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
