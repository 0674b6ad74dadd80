/*
 * Key function that returns null for any item it is given.
 */
package iq.ailati.app.ui.kid

object NoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
