package iq.ailati.app.ui.kid.english

import androidx.compose.runtime.DisposableEffectResult
import iq.ailati.app.child.Speaker

/** Stops speech when the game screen leaves composition. */
class EnGameStopSpeaker : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect is disposed, stopping any speech still in progress.
        Speaker.stop()
    }
}
