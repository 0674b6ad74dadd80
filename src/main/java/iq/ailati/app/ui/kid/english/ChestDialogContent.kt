/*
 * Shows a daily-goal gift chest that the child taps open, then reveals the stars earned and a
 * confirm button. The caller owns the open flag, the party counter and the wiggle angle, so this
 * composable only reads and writes them. Opening sets the flag, raises the party counter by one,
 * plays a fanfare and speaks a line; every label and button depends on that flag.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.child.Say
import iq.ailati.app.child.Sfx
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.kid.RoundButton
import iq.ailati.app.ui.kid.okGreen

@Composable
internal fun ChestDialogContent(
    stars: Int,
    onDone: () -> Unit,
    open: MutableState<Boolean>,
    wiggle: State<Float>,
    party: MutableIntState,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(24.dp),
    ) {
        // Opening the chest: mark it open, bump the party counter and celebrate
        val openChest: () -> Unit = remember {
            {
                // The lambda is built once by a remember with no keys, so it holds the open and
                // party state objects from the first composition and writes through them.
                open.value = true
                party.intValue = party.intValue + 1
                Sfx.play(Sfx.S.TADA)
                say(listOf(Say("هدف اليوم كامل! نجوم جديدة")))
            }
        }
        // The closed chest tilts by the wiggle angle, and the tilt resets to zero once it opens;
        // kidClick also receives !open.value, which turns false after opening.
        Text(
            text = if (open.value) "🌟" else "🎁",
            fontSize = 96.sp,
            modifier = Modifier
                .rotate(if (open.value) 0f else wiggle.value)
                .kidClick(Sfx.S.POP, !open.value, onClick = openChest),
        )
        // With stars = 3, the opened caption reads "+3 نجوم!".
        Text(
            if (open.value) "+$stars نجوم!" else "هدية هدف اليوم",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Gap(16.dp)
        // The check button appears only after opening, so onDone cannot be reached from the closed
        // chest.
        if (open.value) {
            RoundButton(Icons.Rounded.Check, "تم", okGreen, 76.dp, Sfx.S.POP, onDone)
        }
    }
}
