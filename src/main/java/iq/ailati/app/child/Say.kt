/*
 * Pairs text with an optional Media item, which defaults to null.
 */
package iq.ailati.app.child

import iq.ailati.app.data.Media

data class Say(val text: String, val media: Media? = null)
