/*
 * Draws SleepingScreen for one child with the current Gate, plus a callback that sets the shared
 * showExit flag to true.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import iq.ailati.app.child.Gate
import iq.ailati.app.data.Child

/**
 * Renders the [SleepingScreen] for the current gate.
 */
internal class KidRootSleepingScreen(
    private val child: Child,
    private val gateState: androidx.compose.runtime.State<Gate>,
    private val showExit: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (androidx.compose.animation.AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") anims: androidx.compose.animation.AnimatedVisibilityScope) {
        // Reading value during composition subscribes this call, so a new Gate recomposes the
        // screen.
        val g = gateState.value
        SleepingScreen(
            g,
            child,
            { showExit.value = true },
        )
    }
}
