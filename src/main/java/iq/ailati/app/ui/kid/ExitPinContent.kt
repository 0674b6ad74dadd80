/*
 * Shows the screen for leaving child mode behind a parent PIN, with a back button that calls
 * onClose. With no hash set, it shows a notice, and only a device whose stored role is "parent"
 * gets a button that exits at once. Otherwise a PinPad checks each entry with Kiosk.verifyPin,
 * while the fail count and lockout deadline live in Repo.prefs so they persist between attempts.
 * The caller owns the error state, and this screen writes messages into it.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import iq.ailati.app.AppActions
import iq.ailati.app.child.Kiosk
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.PinPad

@Composable
internal fun ExitPinContent(
    hash: String?,
    actions: AppActions,
    onClose: () -> Unit,
    error: MutableState<String?>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onClose) { Text("رجوع") }
        }
        // Null, empty and whitespace-only hashes all count as no PIN set, so the pad never appears
        // for them.
        if (hash.isNullOrBlank()) {
            Text("لم يحدد ولي الأمر رمزاً بعد.", Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
            if (Repo.prefs.role == "parent") {
                Text(
                    "هذا جهاز ولي الأمر، يمكنك الخروج الآن ثم تحديد رمز من «العائلة».",
                    Modifier.padding(16.dp),
                    textAlign = TextAlign.Center,
                )
                // With no PIN to check, a parent-role device may leave child mode directly.
                Button(
                    onClick = { actions.exitChildMode() },
                ) { Text("إيقاف الإطفال والخروج") }
            } else {
                Text(
                    "اخرج من هاتف ولي الأمر: الطفل ← «إخراج من التطبيق».",
                    Modifier.padding(16.dp),
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            PinPad(
                title = "رمز ولي الأمر",
                subtitle = "للخروج من عالم الطفل",
                error = error.value,
                onSubmit = { pin ->
                    val now = System.currentTimeMillis()
                    val p = Repo.prefs
                    if (now < p.pinWaitUntil) {
                        // Rounds the remaining time up to whole minutes: 90,000 ms left gives 1 +
                        // 1 = 2, and exactly 60,000 ms also shows 2. Returning here skips
                        // verification, so no attempt is counted while locked.
                        error.value = "انتظر ${(p.pinWaitUntil - now) / 60_000 + 1} دقيقة ثم حاول"
                        return@PinPad
                    }
                    if (Kiosk.verifyPin(pin, hash)) {
                        // A correct PIN clears both the fail count and any lockout before exiting.
                        p.pinFails = 0
                        p.pinWaitUntil = 0L
                        actions.exitChildMode()
                    } else {
                        val fails = p.pinFails + 1
                        p.pinFails = fails
                        // Every fifth failure starts a lockout, and only a success resets the
                        // count, so later blocks keep lengthening the wait.
                        if (fails % 5 == 0) {
                            // The wait doubles per block of five: 5 fails gives 1 minute, 10 gives
                            // 2, 30 gives 32, and 35 gives 64, which is capped to 60. The shift
                            // stops at 6, so every later block also waits 60.
                            val mins = minOf(60L, 1L shl (fails / 5 - 1).coerceAtMost(6))
                            p.pinWaitUntil = now + mins * 60_000L
                            error.value = "محاولات كثيرة، انتظر $mins دقيقة"
                        } else {
                            error.value = "الرمز غير صحيح"
                        }
                    }
                },
            )
        }
    }
}
