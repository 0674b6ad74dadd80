package iq.ailati.app.ui.kid

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import iq.ailati.app.LocalActions
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.CenteredPane

/**
 * رمز ولي الأمر للخروج من عالم الطفل، فوق كل ما تحته؛ الرجوع يغلقه.
 */
@Composable
fun ExitPin(onDismiss: () -> Unit) {
    val actions = LocalActions.current
    val me by Repo.me.collectAsState()
    val error = remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onDismiss)
    // The kid's narration stops while the parent types.
    DisposableEffect(Unit) {
        Speaker.stop()
        ExitPinDisposeResult()
    }
    // Taps are swallowed here, so none reaches the kid world below.
    Surface(
        Modifier.fillMaxSize().pointerInput(Unit) { exitPinTapGestures() },
        color = MaterialTheme.colorScheme.background,
    ) {
        CenteredPane(560.dp) { ExitPinContent(me?.family?.pinHash, actions, onDismiss, error) }
    }
}
