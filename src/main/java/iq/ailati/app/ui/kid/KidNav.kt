package iq.ailati.app.ui.kid

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import iq.ailati.app.data.Child
import iq.ailati.app.ui.kid.english.EnCardsScreen
import iq.ailati.app.ui.kid.english.EnGameScreen
import iq.ailati.app.ui.kid.english.EnStationScreen

/** Routes of the kid world; ids are parsed as numbers, e.g. "content/42" gives 42. */
@Composable
fun KidNav(child: Child, canLeave: Boolean, onLeaveKids: () -> Unit, onRequestExit: () -> Unit) {
    val nav = rememberNavController()
    val id = listOf(navArgument("id") { type = NavType.LongType })
    NavHost(nav, startDestination = "home") {
        composable("home") { KidHome(child, nav, canLeave, onLeaveKids, onRequestExit) }
        composable("section/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
            SectionScreen(child, nav, it.arguments!!.getInt("id"))
        }
        // The screen classes are called, not passed as content: compiled, they lack the generic invoke a lambda has.
        composable("content/{id}", arguments = id) { KidNavContentScreen(child, nav)(this, it) }
        composable("quiz/{id}", arguments = id) { KidNavQuizScreen(child, nav)(this, it) }
        composable("theme/{id}", arguments = id) { KidNavThemeScreen(child, nav)(this, it) }
        composable("journey") { KidNavJourneyScreen(child, nav)(this, it) }
        composable("mine") { KidNavMineScreen(child, nav)(this, it) }
        composable("school") { KidNavSchoolScreen(child, nav)(this, it) }
        val station = listOf(navArgument("stationId") { type = NavType.LongType })
        composable("en/cards/{stationId}", arguments = station) { EnCardsScreen(child, nav, it.arguments!!.getLong("stationId")) }
        composable("en/station/{stationId}", arguments = station) { EnStationScreen(child, nav, it.arguments!!.getLong("stationId")) }
        composable(
            "en/game/{template}/{stationId}",
            arguments = listOf(
                navArgument("template") { type = NavType.StringType },
                navArgument("stationId") { type = NavType.LongType },
            ),
        ) {
            val args = it.arguments!!
            EnGameScreen(child, nav, args.getString("template").orEmpty(), args.getLong("stationId"))
        }
    }
}
