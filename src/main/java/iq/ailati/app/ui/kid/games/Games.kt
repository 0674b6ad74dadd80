package iq.ailati.app.ui.kid.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import iq.ailati.app.data.Child
import iq.ailati.app.data.Content
import iq.ailati.app.data.Media
import iq.ailati.app.ui.common.Dandoon
import iq.ailati.app.ui.common.Mood
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.kid.asLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Bright palette shared by the games. */
private val GameColors = listOf(
    Color(0xFFE53935), Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFFFDD835),
    Color(0xFF8E44AD), Color(0xFFFB8C00), Color(0xFFF06292), Color(0xFF26A69A),
)

/** Collect every numeric id embedded under a JSON subtree. */
private fun JsonElement.ids(): List<Long> = when (this) {
    is JsonArray -> flatMap { it.ids() }
    is JsonObject -> values.flatMap { it.ids() }
    else -> listOfNotNull(asLong())
}

/** Looks up a game media entry by its id. */
private fun Content.m(id: Long?): Media? =
    id?.let { game?.media?.get(it.toString()) }


// --------------------------------------------------------------- screen

@Composable
fun GameScreen(child: Child, c: Content, onWin: (stars: Int) -> Unit) {
    // A Content without game data shows the update prompt instead of an empty screen.
    val g = c.game ?: return Unsupported()
    // An HTML5 package takes precedence over the declared template.
    if (g.pkg != null) return Html5Game(c, onWin)

    // Unknown template names fall back to Unsupported, so content made for a newer template asks
    // for an app update rather than failing.
    when (g.template) {
        "memory" -> MemoryGame(c, onWin)
        "puzzle" -> PuzzleGame(c, onWin)
        "matching" -> MatchingGame(c, onWin)
        "bubbles" -> BubblesGame(onWin)
        "counting" -> CountingGame(c, child, onWin)
        "sound_match" -> SoundMatchGame(c, onWin)
        else -> Unsupported()
    }
}

@Composable
private fun Unsupported() {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Dandoon(Mood.THINKING, Modifier.size(fitHeight(140.dp, 0.3f)))
        Text("هذه اللعبة تحتاج تحديث التطبيق.", style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center)
    }
}

/**
 * Lets a caller pass a color and style positionally; calls that also give textAlign, as in
 * Unsupported, still resolve to the material3 Text.
 */
@Composable
private fun Text(s: String, color: Color, style: androidx.compose.ui.text.TextStyle) =
    androidx.compose.material3.Text(s, color = color, style = style)


/** Tile sizing that stays a real game board from a phone up to a TV. */
data class GameLayout(
    val side: androidx.compose.ui.unit.Dp,
    val spacing: androidx.compose.ui.unit.Dp,
    val cellMin: androidx.compose.ui.unit.Dp,
)

/**
 * Each cellMin exceeds side plus spacing. On a phone, for example, 64 + 8 = 72 dp, which is below
 * the 78 dp cellMin.
 */
@Composable
fun gameLayout(): GameLayout = when (screen()) {
    ScreenClass.TV -> GameLayout(132.dp, 14.dp, 150.dp)
    ScreenClass.TABLET -> GameLayout(96.dp, 10.dp, 112.dp)
    ScreenClass.PHONE -> GameLayout(64.dp, 8.dp, 78.dp)
}
