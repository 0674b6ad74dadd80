/*
 * Shows the journey card as a full-width grid item that passes the POP cue and opens the journey
 * route.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.theme.KidColors

/**
 * remember(nav) keeps one click lambda for each controller, and launchSingleTop keeps repeated
 * taps from stacking a second journey screen.
 */
@Composable fun LazyGridItemScope.KidHomeJourneyItem(nav: NavController, current: Repo.LevelState, colors: KidColors) { KidCard(modifier = Modifier.fillMaxWidth(), cue = Sfx.S.POP, onClick = remember(nav) { { nav.navigate("journey") { launchSingleTop = true } } }) { JourneyCardContent(current, colors) } }
