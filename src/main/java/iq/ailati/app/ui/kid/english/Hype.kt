package iq.ailati.app.ui.kid.english

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import iq.ailati.app.child.Sfx

// Booster state: a confetti counter, a win streak that shows a praise banner
// and plays a combo cue at 3, 5 and every multiple of 8, and resets on a miss.
class Hype {
    var confetti by mutableIntStateOf(0)
    var streak by mutableIntStateOf(0)
    var banner by mutableStateOf<String?>(null)

    fun right() {
        confetti++
        streak++
        when {
            // streak is already incremented here, so the combo cue fires at 3, 5, 8, 16, 24 and so
            // on; from 5 up the banner uses the stronger wording.
            streak == 3 || streak == 5 || streak % 8 == 0 -> {
                banner = if (streak >= 5) "مذهل! $streak صح وره بعض 🔥" else "رائع! $streak صح وره بعض ⭐"
                Sfx.play(Sfx.S.COMBO)
            }
            else -> Sfx.play(Sfx.S.SUCCESS)
        }
    }

    fun wrong() {
        streak = 0
        Sfx.play(Sfx.S.OOPS)
    }
}
