/*
 * Supplies the Mine destination's content by drawing MineScreen with the child and controller
 * fixed at construction; the animation scope and back-stack entry passed by navigation go unused.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import iq.ailati.app.data.Child

/**
 * Nav destination: Mine — no arguments required.
 */
internal class KidNavMineScreen(
    private val child: Child,
    private val nav: NavHostController,
) : @Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(anims: androidx.compose.animation.AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStack: androidx.navigation.NavBackStackEntry) {
        MineScreen(child, nav)
    }
}
