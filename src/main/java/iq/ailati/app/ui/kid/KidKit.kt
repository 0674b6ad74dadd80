package iq.ailati.app.ui.kid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.theme.Brand
import iq.ailati.app.ui.theme.LocalKidColors

/*
 * Shared kid widgets: cards, the stars pill, round buttons, level marks and the top bar.
 */

/** Green of a right answer or a finished goal, the same in every palette. */
val okGreen = Color(0xFF2E9E5B)
/** Gold of stars; the brand sun. */
val starGold = Brand.Sun

/** Rounded tappable card; [cue] is the tap sound. Content is drawn unpadded. */
@Composable
fun KidCard(
    modifier: Modifier = Modifier,
    color: Color = LocalKidColors.current.surface,
    cue: Sfx.S = Sfx.S.TAP,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.kidClick(cue, onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        color = color,
        shadowElevation = 2.dp,
        content = content,
    )
}

/** The child's star balance in a gold pill. */
@Composable
fun StarsPill(balance: Int, modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(CircleShape)
            .background(starGold.copy(alpha = 0.2f))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Star, "نجومي", Modifier.size(26.dp), tint = starGold)
        HGap(6.dp)
        Text("$balance", style = MaterialTheme.typography.titleLarge)
    }
}

/** Round icon button on the soft palette colour; [label] is read by accessibility. */
@Composable
fun SoftIconButton(icon: ImageVector, label: String, size: Dp = 48.dp, onClick: () -> Unit) {
    val kc = LocalKidColors.current
    Box(
        Modifier.size(size).clip(CircleShape).background(kc.surface).kidClick(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(size * 0.55f), tint = kc.primary)
    }
}

/** Big round coloured button with a white icon. */
@Composable
fun RoundButton(
    icon: ImageVector,
    label: String,
    color: Color = LocalKidColors.current.primary,
    size: Dp = 64.dp,
    sound: Sfx.S = Sfx.S.TAP,
    onClick: () -> Unit,
) {
    Box(
        Modifier.size(size).clip(CircleShape).background(color).kidClick(sound, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(size * 0.5f), tint = Color.White)
    }
}

/** A level's number in a circle; a closed level shows a lock on grey. */
@Composable
fun LevelBadge(no: Int, open: Boolean, size: Dp) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (open) LocalKidColors.current.primary else Color(0xFFD0D6DC)),
        contentAlignment = Alignment.Center,
    ) {
        if (open) {
            Text("$no", color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
        } else {
            Icon(Icons.Rounded.Lock, "مقفلة", Modifier.size(size * 0.45f), tint = Color.White)
        }
    }
}

/** One dot per item of the level (at most 10, scaled), filled for the done ones. */
@Composable
fun LevelDots(state: Repo.LevelState) {
    val n = state.total.coerceAtMost(10)
    // With 20 items and 5 done, 10 dots show and 2 are filled.
    val filled = if (state.total == 0) 0 else state.done.coerceAtMost(state.total) * n / state.total
    val off = LocalKidColors.current.primary.copy(alpha = 0.2f)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(n) { i ->
            Box(Modifier.size(12.dp).clip(CircleShape).background(if (i < filled) okGreen else off))
        }
    }
}

/** Fallback icon of a section without its own picture, by section code. */
fun sectionIcon(code: String): ImageVector = when (code) {
    "stories", "story" -> Icons.AutoMirrored.Rounded.MenuBook
    "videos", "video", "cartoons" -> Icons.Rounded.Tv
    "youtube" -> Icons.Rounded.SmartDisplay
    "songs", "music" -> Icons.Rounded.MusicNote
    "audio", "listen" -> Icons.Rounded.Headphones
    "games", "game" -> Icons.Rounded.SportsEsports
    "coloring", "colouring", "drawing" -> Icons.Rounded.Palette
    "quizzes", "quiz" -> Icons.Rounded.Quiz
    "puzzles" -> Icons.Rounded.Extension
    "english", "school" -> Icons.Rounded.School
    else -> Icons.Rounded.Star
}

/** Back button and title at the top of a kid screen. */
@Composable
fun KidTopBar(title: String, nav: NavController) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SoftIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع") { nav.popBackStack() }
        HGap()
        Text(
            title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A [OneShot] player for this composition; it stops when the composition leaves. */
@Composable
fun rememberOneShot(): OneShot {
    val shot = remember { OneShot() }
    DisposableEffect(shot) { onDispose { shot.stop() } }
    return shot
}
