package iq.ailati.app.ui.kid

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal does nothing, so leaving the effect releases nothing.
 */
private class ExitPinDisposeResult : DisposableEffectResult {
    override fun dispose() {
    }
}
