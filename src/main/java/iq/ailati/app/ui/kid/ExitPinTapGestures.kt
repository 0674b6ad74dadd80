/*
 * Runs tap detection with an empty handler, so taps are recognized but trigger nothing.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.exitPinTapGestures() {
    detectTapGestures(
        onTap = { },
    )
}
