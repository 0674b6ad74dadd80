/*
 * Supplies the School destination's content by handing SchoolPage a trailing lambda that draws
 * EnglishHome with the child and controller fixed at construction; the animation scope and
 * back-stack entry are not read.
 */
package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import iq.ailati.app.data.Child
import iq.ailati.app.ui.kid.english.EnglishHome
import iq.ailati.app.ui.kid.english.SchoolPage

/**
 * Nav destination: School — shows [EnglishHome] inside a [SchoolPage]; no arguments required.
 */
internal class KidNavSchoolScreen(
    private val child: Child,
    private val nav: NavHostController,
) : @Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(anims: androidx.compose.animation.AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStack: androidx.navigation.NavBackStackEntry) {
        SchoolPage { EnglishHome(child, nav) }
    }
}
