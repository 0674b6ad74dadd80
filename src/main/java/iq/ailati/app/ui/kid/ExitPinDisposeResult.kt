/*
 * Dispose result whose cleanup does nothing when the effect leaves composition.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.DisposableEffectResult

internal class ExitPinDisposeResult : DisposableEffectResult {
    override fun dispose() {
    }
}
