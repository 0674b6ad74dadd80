/*
 * A content-type lambda that gives every item the same null type.
 */
package iq.ailati.app.ui.kid.english

val EnglishHomeNullContentType: (Any) -> Any? = { null }
