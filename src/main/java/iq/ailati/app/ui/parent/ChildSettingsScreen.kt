package iq.ailati.app.ui.parent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import kotlinx.coroutines.launch

/**
 * A child's settings. The form starts from [child] and sends nothing until Save or a photo action;
 * captions follow the latest copy of the child in the account data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChildSettingsScreen(child: Child, onClose: () -> Unit) {
    val id = child.id
    val s = child.settings
    val scope = rememberCoroutineScope()
    val me = Repo.me.collectAsState()
    val now = me.value?.children?.firstOrNull { it.id == id } ?: child
    val catalog = Repo.catalog.collectAsState()
    // Sections and topics come from the catalog; a parent that never synced it fetches it once.
    LaunchedEffect(Unit) { if (catalog.value.sections.isEmpty()) runCatching { Repo.syncCatalog() } }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val form = ChildSettingsForm(
        scope, id, now,
        remember { child.schedules.toMutableStateList() },
        now.settings,
        remember { mutableStateOf(false) },
        msg,
        remember { mutableStateOf(child.avatarKey) },
        remember { mutableStateOf(child.fullName ?: "") },
        remember { mutableStateOf(child.nickname) },
        remember { mutableStateOf(child.gender ?: "") },
        remember { mutableIntStateOf(child.birthYear) },
        remember { mutableStateOf(if (child.stageIsManual) child.stage.id else 0) },
        remember { mutableStateOf(s.themeColor) },
        remember { mutableStateOf(s.nightMode) },
        remember { mutableFloatStateOf(s.dailyLimitMin.toFloat()) },
        remember { mutableIntStateOf(s.eyeBreakEveryMin) },
        remember { mutableIntStateOf(s.windDownMin) },
        remember { mutableStateOf(s.kioskEnabled) },
        remember { mutableStateOf(false) },
        remember { mutableStateOf(s.launcherMode) },
        remember { mutableStateOf(s.soundEffects) },
        remember { mutableStateOf(s.allowYoutube) },
        remember { mutableStateOf(s.unlockAllLevels) },
        remember { mutableStateOf(s.giftTitle ?: "") },
        remember { mutableStateOf(s.giftStars ?: 0) },
        catalog,
        remember { child.hiddenSections.toMutableStateList() },
        remember { child.blockedTopics.toMutableStateList() },
        busy,
        confirmDelete,
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(now.nickname) },
                navigationIcon = {
                    IconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }
                },
            )
        },
    ) { pad -> form(pad) }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("حذف ${now.nickname}؟") },
            text = { Text("يُحذف ${now.nickname} وكل تقدّمه ونجومه نهائياً.") },
            confirmButton = {
                TextButton({
                    confirmDelete.value = false
                    scope.launch { deleteChildAndExit(id, msg, onClose) }
                }) { Text("نعم، احذف", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text("إلغاء") } },
        )
    }
}
