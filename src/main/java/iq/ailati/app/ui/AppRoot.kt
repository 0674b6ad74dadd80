package iq.ailati.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import iq.ailati.app.AppActions
import iq.ailati.app.BuildConfig
import iq.ailati.app.LocalActions
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.kid.KidRoot
import iq.ailati.app.ui.onboarding.ServerScreen
import iq.ailati.app.ui.onboarding.WelcomeScreen
import iq.ailati.app.ui.parent.AboutScreen
import iq.ailati.app.ui.parent.FamilyScreen
import iq.ailati.app.ui.parent.NoticesScreen
import iq.ailati.app.ui.parent.PairScreen
import iq.ailati.app.ui.parent.PinSetupScreen
import iq.ailati.app.ui.parent.ReportScreen
import iq.ailati.app.ui.parent.SuggestionDetailScreen
import iq.ailati.app.ui.parent.SuggestionsScreen
import iq.ailati.app.ui.theme.ParentTheme

@Composable
fun AppRoot(actions: AppActions, version: Int) = CompositionLocalProvider(LocalActions provides actions) {
    // Keyed on Unit, so setup runs once while AppRoot stays composed; a change of version does not
    // rerun it. ensureInit always runs before bootstrap.
    LaunchedEffect(Unit) { AppContainer.ensureInit(); Repo.bootstrap() }
    // Collected as state, so each new value of Repo.info recomposes AppRoot and can switch to or
    // away from the update screen.
    val info by Repo.info.collectAsState()
    val update = info.update
    // The whole tree is rebuilt whenever the version changes.
    key(version) {
        val prefs = Repo.prefs
        // In child mode the update screen is skipped; with a token the kid UI replaces the parent navigation.
        when {
            // An update is forced when the server requires a version code above this app's.
            update != null && BuildConfig.VERSION_CODE < update.minVersionCode && !prefs.childModeActive ->
                ParentTheme(isSystemInDarkTheme()) { UpdateRequiredScreen(update) }
            // Child mode without a token falls through to parent navigation.
            prefs.token != null && prefs.childModeActive -> KidRoot()
            else -> ParentTheme(isSystemInDarkTheme()) { MainNav() }
        }
    }
}

@Composable
fun MainNav() {
    val nav = rememberNavController()
    // The controller is remembered inside key(version), so a version change creates a new one and
    // the back stack restarts at "welcome".
    NavHost(nav, startDestination = "welcome") {
        composable("welcome") { WelcomeScreen(nav) }
        composable("server") { ServerScreen(nav) }
        // The id segment is parsed as a Long, e.g. "pair/42" gives 42; report and suggestion
        // routes follow the same pattern.
        composable(
            "pair/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) { PairScreen(nav, it.arguments!!.getLong("id")) }
        composable(
            "report/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) { ReportScreen(nav, it.arguments!!.getLong("id")) }
        composable("pin") { PinSetupScreen(nav) }
        composable("family") { FamilyScreen(nav) }
        composable("notices") { NoticesScreen(nav) }
        composable("about") { AboutScreen(nav) }
        composable("suggestions") { SuggestionsScreen(nav) }
        composable(
            "suggestion/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) { SuggestionDetailScreen(nav, it.arguments!!.getLong("id")) }
    }
}
