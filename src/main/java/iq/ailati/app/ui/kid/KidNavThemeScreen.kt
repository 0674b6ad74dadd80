/*
 * Turns a back-stack entry into a ThemeScreen call, adding the entry's "id" argument to the child
 * and controller given at construction.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import iq.ailati.app.data.Child

/**
 * Nav destination: ThemeScreen — reads "id" from nav arguments.
 */
internal class KidNavThemeScreen(
    private val child: Child,
    private val nav: NavHostController,
) : @Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(anims: androidx.compose.animation.AnimatedContentScope, backStack: androidx.navigation.NavBackStackEntry) {
        // Throws if the entry has no arguments bundle; an absent "id" reads as 0.
        val id = backStack.arguments!!.getLong("id")
        ThemeScreen(child, nav, id)
    }
}
