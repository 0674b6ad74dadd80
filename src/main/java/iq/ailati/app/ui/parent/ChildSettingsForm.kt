/*
 * A parent-facing Compose form that edits one child's profile, photo, colours, night mode, time
 * limits, locked time windows, safety switches, learning stage, star gift, hidden sections and
 * blocked topics. Every editable value lives in a state holder passed to ChildSettingsForm, so the
 * form only reads and writes those holders; whoever builds it must create and seed them. Photo
 * upload and removal run on the given scope by themselves, with photoBusy guarding them. Save
 * launches saveChildSettings, which sends several requests in a fixed order and then stores the
 * child from the last answer locally. Delete only sets confirmDelete to true.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iq.ailati.app.data.Catalog
import iq.ailati.app.data.Child
import iq.ailati.app.data.ChildSettings
import iq.ailati.app.data.Repo
import iq.ailati.app.data.Schedule
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.common.NameVoiceSection
import iq.ailati.app.ui.common.PhotoCircle
import iq.ailati.app.ui.common.rememberPhotoPicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.IntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import iq.ailati.app.ui.theme.KidPalettes
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.LocalTime

/**
 * The daily-limit slider snaps down to a multiple of this many minutes: 47.9 divided by 5 is 9.58,
 * which truncates to 9, and 9 times 5 gives 45.
 */
private const val MIN_STEP = 5

/**
 * Holds no values of its own: each constructor field is a shared state holder or snapshot list
 * that the form changes in place, so the owner sees edits at once. child and settings are fixed
 * snapshots used for captions, star counts, the photo check and the gift chips. id selects the
 * child in every request.
 */
internal class ChildSettingsForm
(
    private val scope: CoroutineScope,
    private val id: Long,
    private val child: Child,
    private val schedules: SnapshotStateList<Schedule>,
    private val settings: ChildSettings,
    private val photoBusy: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val avatar: MutableState<String>,
    private val fullName: MutableState<String>,
    private val name: MutableState<String>,
    private val gender: MutableState<String>,
    private val year: MutableIntState,
    private val stageManual: MutableState<Int>,
    private val color: MutableState<String>,
    private val night: MutableState<String>,
    private val limit: MutableFloatState,
    private val eye: MutableIntState,
    private val wind: MutableIntState,
    private val kiosk: MutableState<Boolean>,
    private val kioskHelp: MutableState<Boolean>,
    private val launcher: MutableState<Boolean>,
    private val sounds: MutableState<Boolean>,
    private val youtube: MutableState<Boolean>,
    private val allLevels: MutableState<Boolean>,
    private val giftTitle: MutableState<String>,
    private val giftStars: MutableState<Int>,
    private val catalog: State<Catalog?>,
    private val hidden: SnapshotStateList<Int>,
    private val blocked: SnapshotStateList<Int>,
    private val busy: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    // Called as form(pad); pad is the enclosing layout's inner padding.
    @Composable
        operator fun invoke(pad: PaddingValues) {
        // The outer padding is applied before verticalScroll so the scrolling area stays inside
        // the insets, while the inner 16/8 dp padding scrolls with the content.
        Column(
                modifier =
                        Modifier.padding(pad)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // === الطفل ===
            SectionHeader("الطفل")
            // photoBusy is set and the old message cleared before the upload launches, so the
            // photo tap and the remove button both see the busy flag on the next recomposition.
            val pick =
                    rememberPhotoPicker(
                            onPicked = { bytes ->
                                photoBusy.value = true
                                msg.value = null
                                scope.launch { uploadChildPhoto(id, bytes, msg, photoBusy) }
                            },
                            onError = { msg.value = "تعذّر فتح الصورة. جرّب صورة أخرى." },
                    )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Busy takes precedence, so the upload text shows even when a photo already
                // exists.
                val caption =
                        if (photoBusy.value) "جارٍ رفع الصورة…"
                        else if (child.photo != null) "صورة ${child.nickname}"
                        else "أضف صورة ${child.nickname}"
                // Taps are ignored while a photo call is running, so a second upload or a removal
                // cannot start on top of it.
                PhotoCircle(
                        null,
                        child,
                        avatar.value,
                        84.dp,
                ) { if (!photoBusy.value) pick() }
                HGap()
                Column {
                    Text(caption, style = MaterialTheme.typography.bodyMedium)
                    Text(
                            "تظهر له في التطبيق بدل الصورة الرمزية.",
                            style = MaterialTheme.typography.bodySmall,
                    )
                    // Removal is offered only when the snapshot passed in already has a photo.
                    if (child.photo != null) {
                        // removeChildPhoto clears photoBusy after success or failure, which
                        // enables this button again.
                        TextButton(
                                onClick = {
                                    photoBusy.value = true
                                    scope.launch { removeChildPhoto(msg, id, photoBusy) }
                                },
                                enabled = !photoBusy.value,
                                contentPadding = PaddingValues(0.dp),
                        ) { Text("إزالة الصورة", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            // Input past 80 characters is cut off silently, including pasted text.
            OutlinedTextField(
                    fullName.value,
                    { fullName.value = it.take(80) },
                    label = { Text("الاسم الكامل") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            // Capped at 40 characters; this field and gender decide whether Save is enabled.
            OutlinedTextField(
                    name.value,
                    { name.value = it.take(40) },
                    label = { Text("اسم الطفل") },
                    supportingText = { Text("يظهر للطفل في التطبيق.") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            GenderPicker(gender.value) { gender.value = it }
            Text("صوت اسم ${child.nickname}", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 10.dp))
            // أحدث نسخة من الطفل في بيانات الحساب، وإلا النسخة الممرَّرة.
            val meNow = Repo.me.collectAsState()
            // Any message the voice section reports replaces the form's current message.
            NameVoiceSection(meNow.value?.children?.firstOrNull { it.id == id } ?: child) { msg.value = it }
            Text("سنة الميلاد: ${year.intValue}", modifier = Modifier.padding(top = 8.dp))
            // The range covers nowYear−10 through nowYear−2, which is nine whole years; steps = 7
            // adds seven stops between the two ends, so each of the nine positions is one year and
            // toInt() gives a whole year.
            val nowYear = LocalDate.now().year
            Slider(
                    value = year.intValue.toFloat(),
                    onValueChange = { year.intValue = it.toInt() },
                    valueRange = (nowYear - 10).toFloat()..(nowYear - 2).toFloat(),
                    steps = 7,
            )
            AvatarPicker(avatar.value) { avatar.value = it }
            Text("المرحلة", modifier = Modifier.padding(top = 8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // stageManual 0 means no manual stage; saveChildSettings sends it as null.
                StageChipsContent(stageManual)
            }

            // === الألوان والليل ===
            SectionHeader("الألوان والليل")
            ColorPicker(color.value) { color.value = it }
            Text("الوضع الليلي")
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Writes "auto", "off" or "on" into night.
                NightModeOptions(night)
            }
            Text(
                    "تلقائي: داكن من ٧ مساءً إلى ٦ صباحاً وخلال النوم.",
                    style = MaterialTheme.typography.bodySmall,
            )

            // === الوقت ===
            SectionHeader("الوقت")
            Text("الحد اليومي: ${minutesLabel(limit.floatValue.toInt())}")
            // Flooring means a drag always lands on the multiple below it, for example 119 becomes
            // 115, while 10 and 120 are both multiples and stay reachable at the ends.
            Slider(
                    value = limit.floatValue,
                    // يُقرَّب إلى مضاعفات MIN_STEP دقائق.
                    onValueChange = { limit.floatValue = ((it / MIN_STEP).toInt() * MIN_STEP).toFloat() },
                    valueRange = 10f..120f,
            )
            Text(
                    "توصية منظمة الصحة العالمية لعمر ٣–٤: ساعة كحد أقصى، والأقل أفضل.",
                    style = MaterialTheme.typography.bodySmall,
            )
            Text("استراحة للعين كل", modifier = Modifier.padding(top = 10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // eye holds minutes between breaks, with 0 meaning none.
                EyeChips(eye)
            }
            Text("التهدئة قبل النوم (يخفت الضوء والصوت تدريجياً)", modifier = Modifier.padding(top = 10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // wind holds minutes of wind-down, with 0 meaning none.
                WindChips(wind)
            }
            SectionHeader("الأوقات المقفلة")
            // Each row's callbacks capture its index, so an edit replaces the entry in place and a
            // removal shifts later entries down; the next recomposition rebuilds the rows with new
            // indexes.
            schedules.forEachIndexed { i, s ->
                ScheduleRow(s, { schedules[i] = it }, { schedules.removeAt(i) })
            }
            Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // The sleep button disappears once a sleep window exists, so this form adds at
                // most one; meal and study windows can be added any number of times.
                if (schedules.none { it.kind == "sleep" })
                        TextButton({
                            // The default sleep window ends earlier in the clock than it starts,
                            // because it runs across midnight.
                            schedules.add(Schedule(kind = "sleep", start = "20:00", end = "07:00"))
                        }) { Text("+ نوم") }
                TextButton({ schedules.add(Schedule(kind = "meal", start = "13:00", end = "13:30")) }) {
                    Text("+ وجبة")
                }
                TextButton({ schedules.add(Schedule(kind = "study", start = "16:00", end = "17:00")) }) {
                    Text("+ دراسة")
                }
            }

            // === الأمان ===
            SectionHeader("الأمان")
            SwitchRow(
                    "البقاء داخل التطبيق",
                    "لا يخرج الطفل إلا برمز ولي الأمر أو بأمر من هاتفه",
                    kiosk.value
            ) { kiosk.value = it }
            // Toggles the help card below and the label text together.
            TextButton(
                    onClick = { kioskHelp.value = !kioskHelp.value },
                    contentPadding = PaddingValues(0.dp),
            ) { KioskHelpLabel(kioskHelp) }
            if (kioskHelp.value) {
                Card(
                        colors =
                                CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                                ),
                ) { KioskHelpCardContent() }
            }
            SwitchRow(
                    "العودة لعائلتي عند تشغيل الهاتف",
                    "يجعل عائلتي «تطبيق الرئيسية» على هاتف الطفل",
                    launcher.value
            ) { launcher.value = it }
            SwitchRow("أصوات النقرات", null, sounds.value) { sounds.value = it }
            SwitchRow(
                    "فيديوهات يوتيوب المعتمدة",
                    "تحتاج إنترنت، وقد يعرض يوتيوب اقتراحات في نهاية الفيديو",
                    youtube.value,
            ) { youtube.value = it }

            // === رحلة التعلّم ===
            SectionHeader("رحلة التعلّم")
            Text(
                    "المحتوى مرتّب في مراحل: يبدأ ${child.nickname} من الأولى، وتُفتح التالية حين يُكمل أغلب أنشطة الحالية.",
                    style = MaterialTheme.typography.bodySmall,
            )
            SwitchRow(
                    "فتح كل المراحل",
                    "يرى كل المحتوى من الآن دون انتظار",
                    allLevels.value,
            ) { allLevels.value = it }

            // === هدية النجوم ===
            SectionHeader("هدية النجوم 🎁")
            Text(
                    "عِد ${child.nickname} بهدية حين يجمع عدداً من النجوم. يرى تقدّمه نحوها، ويصلك إشعار حين يبلغها. لديه الآن ${child.starsTotal} نجمة.",
                    style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                    giftTitle.value,
                    { giftTitle.value = it.take(80) },
                    label = { Text("الهدية (تجميد، زيارة حديقة…)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GiftChips(settings, giftStars, child)
            }
            // This reads the saved settings rather than the edited fields, so the notice stays
            // until a save and a reload bring new settings.
            if (settings.giftReached && settings.giftTitle != null) {
                Text(
                        "✓ بلغ هدف «${settings.giftTitle}». اختر هدية جديدة.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                )
            }

            // === إخفاء أقسام ===
            SectionHeader("إخفاء أقسام")
            // Shows no chips until the catalog state holds a value.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HiddenChips(catalog, hidden)
            }

            // === حجب مواضيع ===
            SectionHeader("حجب مواضيع")
            Text(
                    "المحتوى الذي يتناول هذه المواضيع لن يظهر لـ${child.nickname}.",
                    style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BlockedChips(catalog, blocked)
            }

            // Success and error messages share this line and colour.
            msg.value?.let { m ->
                Text(m, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 12.dp))
            }
            // Full name and the other fields are not checked; an empty gender string blocks saving
            // just as a blank name does.
            val canSave = !busy.value && name.value.isNotBlank() && gender.value.isNotEmpty()
            // busy is set before the launch so the button disables itself at once;
            // saveChildSettings clears it when it finishes.
            Button(
                    onClick = {
                        busy.value = true
                        msg.value = null
                        scope.launch {
                            // The holders themselves are passed, not their values, so each value
                            // is read when the request body is built.
                            saveChildSettings(
                                    msg,
                                    id,
                                    schedules,
                                    hidden,
                                    blocked,
                                    name,
                                    fullName,
                                    gender,
                                    year,
                                    avatar,
                                    stageManual,
                                    color,
                                    night,
                                    limit,
                                    eye,
                                    wind,
                                    sounds,
                                    kiosk,
                                    launcher,
                                    youtube,
                                    allLevels,
                                    giftStars,
                                    giftTitle,
                                    busy,
                            )
                        }
                    },
                    enabled = canSave,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp),
            ) { Text("حفظ") }

            // Only sets confirmDelete to true.
            TextButton(
                    onClick = { confirmDelete.value = true },
                    modifier = Modifier.padding(vertical = 16.dp),
            ) { Text("حذف الطفل", color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun WindChips(wind: MutableIntState) {
    // Offers no wind-down, 15 minutes or 30 minutes; a stored value outside this list leaves no
    // chip selected.
    listOf(0, 15, 30).forEach { n ->
        FilterChip(
                selected = wind.intValue == n,
                onClick = { wind.intValue = n },
                label = { Text(if (n == 0) "بلا تهدئة" else "$n د") },
        )
    }
}

/**
 * Deletes the photo on the server and stores the child the server returns. Any exception becomes a
 * message through ar. photoBusy is cleared after both outcomes.
 */
private suspend fun removeChildPhoto(
        msg: MutableState<String?>,
        id: Long,
        photoBusy: MutableState<Boolean>
) {
    runCatching {
                // The local copy changes only after the server answers successfully.
                Repo.updateChildLocal(Repo.api.deletePhoto(id).child)
            }
            .onSuccess { msg.value = "أُزيلت الصورة" }
            .onFailure { msg.value = ar(it) }
    photoBusy.value = false
}

/**
 * A chip is selected when its palette key equals color; a key that matches no palette leaves every
 * chip unselected.
 */
@Composable
private fun ColorPicker(color: String, onPick: (String) -> Unit) {
    Text("اللون")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        KidPalettes.forEach { p ->
            FilterChip(
                    selected = p.key == color,
                    onClick = { onPick(p.key) },
                    label = { Text(p.label) },
                    leadingIcon = { Box(Modifier.size(16.dp).clip(CircleShape).background(p.primary)) },
            )
        }
    }
}

/** "auto" / "off" / "on", as Rules.isNight reads them. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.NightModeOptions(night: MutableState<String>) {
    // Each pair is a stored key and its label; the key is what gets saved in night.
    val opts = listOf("auto" to "تلقائي", "off" to "فاتح", "on" to "داكن")
    // The index and the count let itemShape round only the outer corners of the first and last
    // buttons.
    opts.forEachIndexed { i, (k, label) ->
        SegmentedButton(
                selected = night.value == k,
                onClick = { night.value = k },
                shape = SegmentedButtonDefaults.itemShape(i, opts.size),
        ) { Text(label) }
    }
}

/**
 * Offers 10, 20 or 30 minutes, which are sent as eye_break_every_min.
 */
@Composable
private fun EyeChips(eye: MutableIntState) {
    // 0 means no eye breaks.
    listOf(0, 10, 20, 30).forEach { n ->
        FilterChip(
                selected = eye.intValue == n,
                onClick = { eye.intValue = n },
                label = { Text(if (n == 0) "بلا استراحة" else minutesLabel(n)) },
        )
    }
}

/** 0 means no gift. Targets count all his stars, so they sit above what he has now; the saved one stays offered. */
@Composable
private fun GiftChips(settings: ChildSettings, giftStars: MutableState<Int>, child: Child) {
    (listOf(0) + listOf(20, 50, 100).map { child.starsTotal + it } + listOfNotNull(settings.giftStars)).distinct().sorted().forEach { n ->
        FilterChip(
                selected = giftStars.value == n,
                onClick = { giftStars.value = n },
                label = { Text(if (n == 0) "بلا هدية" else "$n ⭐") },
        )
    }
}

/**
 * One chip per catalog section; a chip toggles that section's id in hidden.
 */
@Composable
private fun HiddenChips(catalog: State<Catalog?>, hidden: SnapshotStateList<Int>) {
    catalog.value?.sections.orEmpty().forEach { ToggleChip(it.name, it.id, hidden) }
}

/**
 * The same toggle as for sections, applied to catalog topics and the blocked list.
 */
@Composable
private fun BlockedChips(catalog: State<Catalog?>, blocked: SnapshotStateList<Int>) {
    catalog.value?.topics.orEmpty().forEach { ToggleChip(it.name, it.id, blocked) }
}

/** Selected while [id] is in [ids]; a tap adds or removes it. */
@Composable
private fun ToggleChip(label: String, id: Int, ids: SnapshotStateList<Int>) {
    // remove returns true when the id was present, which ends the tap; otherwise the id is added,
    // so each tap flips membership and never adds a duplicate.
    FilterChip(selected = id in ids, onClick = { if (!ids.remove(id)) ids.add(id) }, label = { Text(label) })
}

/** One locked window: its kind, start and end (tap to change), and removal. */
@Composable
private fun ScheduleRow(s: Schedule, onChange: (Schedule) -> Unit, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Any kind other than "sleep" or "meal" is labelled as study.
        Text(when (s.kind) { "sleep" -> "نوم"; "meal" -> "وجبة"; else -> "دراسة" }, Modifier.weight(1f))
        // copy changes only the edited end of the window and leaves the kind and the other time as
        // they were.
        TimeButton(s.start) { onChange(s.copy(start = it)) }
        Text("–")
        TimeButton(s.end) { onChange(s.copy(end = it)) }
        IconButton(onRemove) { Icon(Icons.Default.Delete, contentDescription = "حذف") }
    }
}

/** "HH:mm" shown as a button; a dialog with the hour and minute fields changes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeButton(hhmm: String, onPick: (String) -> Unit) {
    // Remembered per button, so each start and end button opens its own dialog.
    var open by remember { mutableStateOf(false) }
    // Read like Rules.parseTime: the first five characters, midnight if they do not parse.
    val t = runCatching { LocalTime.parse(hhmm.take(5)) }.getOrDefault(LocalTime.MIDNIGHT)
    // With zero seconds, LocalTime prints as HH:mm, for example 07:00.
    TextButton({ open = true }) { Text(t.toString()) }
    // The picker state below exists only while the dialog is open, so each opening starts again
    // from the current value.
    if (!open) return
    // The final true asks for the 24-hour format.
    val st = rememberTimePickerState(t.hour, t.minute, true)
    AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton({
                    open = false
                    // Produces "HH:mm", the same form as the default windows such as "20:00";
                    // cancelling or dismissing changes nothing.
                    onPick(LocalTime.of(st.hour, st.minute).toString())
                }) { Text("تم") }
            },
            dismissButton = { TextButton({ open = false }) { Text("إلغاء") } },
            text = { TimeInput(st) },
    )
}

@Composable
private fun KioskHelpLabel(open: MutableState<Boolean>) {
    // The label follows the same flag that shows the help card.
    Text(if (open.value) "إخفاء الشرح" else "كيف يبقى داخل التطبيق؟")
}

/**
 * Sends every edited field: profile and stage, settings, locked times, hidden sections and blocked
 * topics. A changed name asks the server for a new name voice unless the parent recorded one. The
 * child of the last answer is stored locally. busy is cleared after both outcomes.
 */
private suspend fun saveChildSettings(
        msg: MutableState<String?>,
        id: Long,
        schedules: List<Schedule>,
        hidden: List<Int>,
        blocked: List<Int>,
        name: State<String>,
        fullName: State<String>,
        gender: State<String>,
        year: IntState,
        avatar: State<String>,
        stageManual: State<Int>,
        color: State<String>,
        night: State<String>,
        limit: FloatState,
        eye: IntState,
        wind: IntState,
        sounds: State<Boolean>,
        kiosk: State<Boolean>,
        launcher: State<Boolean>,
        youtube: State<Boolean>,
        allLevels: State<Boolean>,
        giftStars: State<Int>,
        giftTitle: State<String>,
        busy: MutableState<Boolean>,
) {
    // Read before any request so it still holds the stored values, which the rename check and the
    // default-limit check need. If no child is found, old is null and the name counts as changed.
    val old = Repo.child(id)
    val renamed = old?.nickname != name.value.trim()
    // The calls run one after another; if one throws, the rest of the block is skipped, including
    // the local update and the success message.
    attempt({ msg.value = it }) {
        // The nickname is trimmed here and in the rename check, so "Sara " and "Sara" count as the
        // same name.
        Repo.api.updateChild(id, buildJsonObject {
            put("nickname", name.value.trim()); put("full_name", fullName.value.trim())
            put("gender", gender.value); put("birth_year", year.intValue); put("avatar_key", avatar.value)
            // 0: the stage follows the birth year.
            put("stage_id", stageManual.value.takeIf { it > 0 })
        })
        Repo.api.updateSettings(id, buildJsonObject {
            // An untouched default limit goes as null, so it keeps following the stage.
            put("daily_limit_min", limit.floatValue.toInt().takeUnless { old?.settings?.dailyLimitIsDefault == true && it == old.settings.dailyLimitMin })
            put("eye_break_every_min", eye.intValue)
            put("wind_down_min", wind.intValue); put("theme_color", color.value); put("night_mode", night.value)
            put("sound_effects", sounds.value); put("kiosk_enabled", kiosk.value); put("launcher_mode", launcher.value)
            put("allow_youtube", youtube.value); put("unlock_all_levels", allLevels.value)
            // A blank title and 0 stars are both sent as null.
            put("gift_title", giftTitle.value.trim().ifBlank { null }); put("gift_stars", giftStars.value.takeIf { it > 0 })
        })
        // toList copies the snapshot list so the request gets a fixed list.
        Repo.api.updateSchedules(id, schedules.toList())
        Repo.api.hiddenSections(id, hidden.toList())
        // Only the child from this answer is kept; the earlier answers are not read.
        var c = Repo.api.blockedTopics(id, blocked.toList()).child
        // A new name voice is requested only after a rename, and only when the current one is not
        // marked as recorded by the parent.
        if (renamed && c.nameAudioBy != "parent") c = Repo.api.nameAudio(id).child
        Repo.updateChildLocal(c)
        msg.value = "حُفظت الإعدادات ✓"
    }
    // Runs after attempt returns, whether the save succeeded or not.
    busy.value = false
}
