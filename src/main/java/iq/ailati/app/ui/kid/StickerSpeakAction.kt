/*
 * Wraps a sticker as a no-argument action that speaks its name through Speaker.
 */
package iq.ailati.app.ui.kid

import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Sticker

/** Speaks the sticker's name. */
internal class StickerSpeakAction(
    private val s: Sticker,
) : () -> Unit {
    override fun invoke() = Speaker.speak(s.name)
}
