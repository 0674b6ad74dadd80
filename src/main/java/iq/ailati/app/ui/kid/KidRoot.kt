package iq.ailati.app.ui.kid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import iq.ailati.app.child.ChildSession
import iq.ailati.app.child.Phrases
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.AdaptiveScreen
import iq.ailati.app.ui.common.CenteredPane
import iq.ailati.app.ui.common.ChildFace
import iq.ailati.app.ui.common.Dandoon
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.LocalBuddy
import iq.ailati.app.ui.common.Mood
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.theme.KidTheme
import iq.ailati.app.ui.theme.LocalKidColors

/**
 * عالم الطفل: يختار الطفل النشط من الأطفال المشاركين (أو يعرض الاختيار)،
 * ويلفّه بألوانه ووضعه الليلي.
 */
@Composable
fun KidRoot() {
    val me by Repo.me.collectAsState()
    val night by ChildSession.night.collectAsState()
    val activeId = remember { mutableLongStateOf(Repo.prefs.activeChildId) }
    val showExit = remember { mutableStateOf(false) }
    // The shared children; a child's own device has its child as the active id.
    val kids = remember(me) {
        (Repo.prefs.sharedChildIds + Repo.prefs.activeChildId).mapNotNull { Repo.child(it) }
    }
    val child = kids.firstOrNull { it.id == activeId.longValue }
    DisposableEffect(Unit) { KidRootOnDispose() }
    KidTheme(child?.settings?.themeColor, night) {
        CompositionLocalProvider(LocalBuddy provides child?.avatarKey) {
            AdaptiveScreen {
                if (child != null) {
                    KidRootContent(child, kids, activeId, showExit)
                } else {
                    Surface(Modifier.fillMaxSize(), color = LocalKidColors.current.background) {
                        Box(Modifier.fillMaxSize()) {
                            KidBackground()
                            CenteredPane { KidRootPickerContent(kids, activeId, showExit)() }
                            if (showExit.value) ExitPin(onDismiss = { showExit.value = false })
                        }
                    }
                }
            }
        }
    }
}

/** "Who plays now?": a card per child; the lock opens the parent PIN. */
@Composable
fun ProfilePicker(kids: List<Child>, onPick: (Child) -> Unit, onParent: () -> Unit) {
    LaunchedEffect(Unit) { Speaker.speak(Phrases.WHO) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            SoftIconButton(Icons.Rounded.Lock, "ولي الأمر", 44.dp, onParent)
        }
        Dandoon(Mood.HAPPY, Modifier.size(fitHeight(140.dp, 0.22f)))
        Text("مَن سيلعب الآن؟", style = MaterialTheme.typography.headlineMedium)
        Gap(24.dp)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            kids.forEach { k ->
                KidCard(Modifier.width(150.dp), cue = Sfx.S.POP, onClick = { onPick(k) }) {
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        ChildFace(k, 96.dp)
                        Gap(8.dp)
                        Text(k.nickname, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
