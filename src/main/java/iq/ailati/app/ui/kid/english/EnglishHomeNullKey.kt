package iq.ailati.app.ui.kid.english

/**
 * Maps every item to null, whatever the item is.
 */
val EnglishHomeNullKey: (Any) -> Any? = { null }
