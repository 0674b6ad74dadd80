/*
 * Wraps one word in a no-argument function that calls tapWord on it.
 */
package iq.ailati.app.ui.kid.english

import iq.ailati.app.data.EnWord

internal class TapWordAction(private val w: EnWord) : () -> Unit {
    override fun invoke() = tapWord(w)
}
