/*
 * Supplies the Journey destination's content: JourneyScreen is drawn with the child and controller
 * fixed at construction, while the animation scope and back-stack entry are not read.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import iq.ailati.app.data.Child

/**
 * Nav destination: Journey — no arguments required.
 */
internal class KidNavJourneyScreen(
    private val child: Child,
    private val nav: NavHostController,
) : @Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(anims: androidx.compose.animation.AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStack: androidx.navigation.NavBackStackEntry) {
        JourneyScreen(child, nav)
    }
}
