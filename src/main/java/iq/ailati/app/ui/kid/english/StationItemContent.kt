/*
 * Lays out one grid cell as a row of equal-width tappable cards, one per game, each tinted from
 * the theme's tile palette. The class is built with its games, colors, nav controller and station
 * id, then invoked as a composable inside a lazy grid item. Each card shows a colored circle with
 * an icon picked by the game's template, a title below it, and navigates to that game's route with
 * the station id.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.EnGame
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.kid.KidCard
import iq.ailati.app.ui.theme.KidColors

/** Renders a row of game cards for the station's games. */
internal class StationItemContent(
    private val games: List<EnGame>,
    private val colors: KidColors,
    private val nav: NavController,
    private val stationId: Long,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyGridItemScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Colors cycle by index: with four tiles, the fifth game (i = 4) gets tiles[0]. The
            // tiles list must be non-empty, since i % 0 throws ArithmeticException; an empty games
            // list draws an empty row.
            games.forEachIndexed { i, g ->
                val col = colors.tiles[i % colors.tiles.size]
                // weight(1f) splits the row width equally, so more games make narrower cards, and
                // aspectRatio(0.95f) makes each slightly taller than wide, e.g. 100 dp wide gives
                // about 105 dp tall. Tapping navigates to a route built from template and station
                // id, e.g. memory and 7 give en/game/memory/7.
                KidCard(
                    Modifier
                        .weight(1f)
                        .aspectRatio(0.95f),
                    color = col.copy(alpha = 0.16f),
                    Sfx.S.POP,
                    onClick = { nav.navigate("en/game/${g.template}/$stationId") },
                ) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Box(
                            Modifier
                                .size(54.dp)
                                .clip(CircleShape)
                                .background(col),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only three templates get their own icon; any other template falls
                            // back to the play arrow.
                            val icon = when (g.template) {
                                "balloons" -> Icons.Rounded.Star
                                "memory" -> Icons.Rounded.Style
                                "listen_pick" -> Icons.AutoMirrored.Rounded.VolumeUp
                                else -> Icons.Rounded.PlayArrow
                            }
                            // A null content description leaves the icon unannounced by
                            // accessibility services, so the title carries the meaning.
                            Icon(
                                icon,
                                null,
                                Modifier.size(30.dp),
                                Color.White
                            )
                        }
                        Gap(6.dp)
                        // The Arabic title is used unless it is blank or whitespace-only; then the
                        // template is looked up in GameNames, and a template missing there leaves
                        // the card untitled.
                        Text(
                            g.titleAr.ifBlank {
                                GameNames[g.template] ?: ""
                            },
                            style = MaterialTheme.typography.titleSmall,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                    }
                }
            }
                }
        }
    }
