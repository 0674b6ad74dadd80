/*
 * Stops the Speaker when the owning disposable effect is disposed.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.DisposableEffectResult
import iq.ailati.app.child.Speaker

class KidRootOnDispose : DisposableEffectResult {
    override fun dispose() { Speaker.stop() }
}
