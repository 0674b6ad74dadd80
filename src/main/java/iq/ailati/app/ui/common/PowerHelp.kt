/*
 * Shows a warning card while the system still applies battery optimisation to the app, with
 * per-manufacturer steps, a shortcut to system settings and a one-week snooze. PowerHelpCard
 * checks the restriction through PowerHelp.unrestricted on every resume and reads the snooze
 * deadline from the "ailati" preferences. It passes two state setters to PowerHelpCardActions so
 * the buttons can expand the steps or hide the card. PowerHelp chooses its label and step list
 * from the lowercased Build.MANUFACTURER, so brandName and steps must use the same keys.
 */
package iq.ailati.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.compose.runtime.Composable
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton

/**
 * Shows nothing unless the app is restricted and not snoozed; forChildPhone changes only the
 * explanation sentence.
 */
@Composable
fun PowerHelpCard(modifier: Modifier = Modifier, forChildPhone: Boolean = false) {
    val ctx = LocalContext.current
    val sp = remember { ctx.getSharedPreferences("ailati", Context.MODE_PRIVATE) }
    // Starts false, so the card stays hidden until the first resume check has run.
    var restricted by remember { mutableStateOf(false) }
    // Read from preferences only when this state is first created; later changes arrive through
    // the setSnooze callback, which hides the card at once.
    var snoozedUntil by remember { mutableStateOf(sp.getLong("power_help_snooze", 0L)) }
    // Runs again on each resume, so coming back from settings after granting the exemption removes
    // the card; there is nothing to release on pause.
    LifecycleResumeEffect(Unit) { restricted = !PowerHelp.unrestricted(ctx); onPauseOrDispose {} }
    var open by remember { mutableStateOf(false) }
    // The snooze is compared with wall-clock time, but only when this composable recomposes, so an
    // expired snooze shows the card again on the next recomposition.
    if (!restricted || System.currentTimeMillis() < snoozedUntil) return
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF1DA))) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.BatteryAlert, null, tint = Color(0xFFB36B00))
                Text("  اجعل «عائلتي» يعمل دائماً", color = Color(0xFF5A3A00), fontWeight = FontWeight.Bold)
            }
            Text(
                if (forChildPhone)
                    "هاتف ${PowerHelp.brandName()} يوقف التطبيقات في الخلفية لتوفير البطارية، فقد يتأخر وصول القفل ووقت النوم من هاتفك."
                else
                    "هاتف ${PowerHelp.brandName()} يوقف التطبيقات في الخلفية لتوفير البطارية، فقد تتأخر الإشعارات وأوامر القفل.",
                Modifier.padding(top = 4.dp), color = Color(0xFF5A3A00), style = MaterialTheme.typography.bodyMedium
            )
            // i selects a single digit from a four-character string, so steps must never return
            // more than four entries or the index goes out of range.
            if (open) PowerHelp.steps().forEachIndexed { i, s ->
                Text("${"١٢٣٤"[i]}. $s", Modifier.padding(top = 4.dp), color = Color(0xFF5A3A00), style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The lambdas write into this card's own state, so the actions can open the steps
                // list or set the snooze deadline.
                PowerHelpCardActions(ctx, sp, { open = it }, { snoozedUntil = it })
            }
        }
    }
}

/** Battery-optimisation / autostart help per phone brand (Build.MANUFACTURER). */
object PowerHelp {
    /**
     * orEmpty covers a null manufacturer, and lowercase lets a value such as "ABC" match the key
     * "abc".
     */
    private val brand get() = Build.MANUFACTURER.orEmpty().lowercase()

    /** True when the system does not hold the app back to save battery. */
    fun unrestricted(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true

    /**
     * Known keys map to a fixed label; three keys return the raw manufacturer string; any other
     * non-blank value is shown as is, and a blank one falls back to a generic label.
     */
    fun brandName(): String = when (brand) {
        "xiaomi", "redmi", "poco" -> "شاومي"
        "samsung" -> "سامسونج"
        "huawei" -> "هواوي"
        "honor" -> "هونر"
        "oppo" -> "أوبو"
        "realme" -> "ريلمي"
        "oneplus" -> "ون بلس"
        "vivo" -> "فيفو"
        "tecno", "infinix", "itel" -> Build.MANUFACTURER
        else -> Build.MANUFACTURER?.takeIf { it.isNotBlank() } ?: "أندرويد"
    }

    /** At most four steps: the card numbers them from "١٢٣٤". */
    fun steps(): List<String> = when (brand) {
        "xiaomi", "redmi", "poco" -> listOf(
            "الإعدادات ← التطبيقات ← «عائلتي».",
            "توفير البطارية ← «بلا قيود».",
            "فعّل «التشغيل التلقائي».",
            "في التطبيقات الأخيرة اسحب «عائلتي» للأسفل ليظهر القفل.")
        "samsung" -> listOf(
            "الإعدادات ← التطبيقات ← «عائلتي» ← البطارية.",
            "اختر «غير مقيّد».",
            "العناية بالجهاز ← البطارية ← حدود الاستخدام في الخلفية: أزل «عائلتي» من التطبيقات النائمة.")
        "huawei", "honor" -> listOf(
            "الإعدادات ← البطارية ← تشغيل التطبيقات.",
            "أطفئ «الإدارة التلقائية» لـ«عائلتي».",
            "فعّل التشغيل التلقائي والتشغيل الثانوي والتشغيل في الخلفية.")
        "oppo", "realme", "oneplus" -> listOf(
            "الإعدادات ← البطارية ← «عائلتي».",
            "فعّل «السماح بالنشاط في الخلفية».",
            "إدارة التطبيقات ← «عائلتي» ← فعّل «التشغيل التلقائي».")
        "vivo" -> listOf(
            "الإعدادات ← البطارية ← استهلاك الطاقة في الخلفية.",
            "اسمح لـ«عائلتي» بالعمل في الخلفية.",
            "مدير التطبيقات ← فعّل «التشغيل التلقائي» لـ«عائلتي».")
        else -> listOf(
            "اضغط «فتح الإعدادات».",
            "اختر «كل التطبيقات» ثم «عائلتي».",
            "اختر «عدم التحسين» أو «غير مقيّد».")
    }

    /** The system list of battery optimisations, else the app's own settings page. */
    fun openSettings(ctx: Context) {
        // NEW_TASK is added because ctx may not be an Activity; runCatching turns a missing
        // settings screen into a failure result.
        val opened = runCatching {
            ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Falls back to the app's details page, addressed with a package: URI; if this also fails,
        // the error is dropped.
        if (opened.isFailure) runCatching {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** Steps, system settings, or a week's snooze (kept in "power_help_snooze"). */
@Composable
internal fun PowerHelpCardActions(ctx: Context, sp: SharedPreferences, setOpen: (Boolean) -> Unit, setSnooze: (Long) -> Unit) {
    // Expands the steps as well, so they are on screen when the user comes back from settings.
    OutlinedButton(onClick = { setOpen(true); PowerHelp.openSettings(ctx) }) { Text("فتح الإعدادات") }
    TextButton(onClick = { setOpen(true) }) { Text("الخطوات") }
    // The deadline is 7 × 24 × 3,600,000 ms, which is 604,800,000 ms from now. It is saved with
    // apply and then pushed into the card state, so the card hides right away.
    TextButton(onClick = {
        val until = System.currentTimeMillis() + 7 * 24 * 3600_000L
        sp.edit().putLong("power_help_snooze", until).apply()
        setSnooze(until)
    }) { Text("لاحقاً") }
}
