/*
 * Turns a back-stack entry into a ContentScreen call, adding the entry's "id" argument to the
 * child and controller given at construction.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import iq.ailati.app.data.Child

/**
 * Nav destination: content screen — reads "id" from nav arguments.
 */
internal class KidNavContentScreen(
    private val child: Child,
    private val nav: NavHostController,
) : @Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(anims: androidx.compose.animation.AnimatedContentScope, backStack: androidx.navigation.NavBackStackEntry) {
        // Throws if the entry carries no arguments bundle; if "id" is absent, getLong yields 0.
        val id = backStack.arguments!!.getLong("id")
        ContentScreen(child, nav, id)
    }
}
