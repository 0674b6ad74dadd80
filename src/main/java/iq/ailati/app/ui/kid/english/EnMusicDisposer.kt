/*
 * Compose effect cleanup that unregisters the given lifecycle observer from its owner, then
 * releases EnMusic, when the effect leaves composition.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches the lifecycle observer and releases the background music. */
class EnMusicDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no later lifecycle event can reach it after the music
        // has been released.
        owner.lifecycle.removeObserver(observer)
        EnMusic.release()
    }
}
