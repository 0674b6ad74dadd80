package iq.ailati.app.child

import iq.ailati.app.data.ApiException
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.coroutineContext

/**
 * حالة جلسة الطفل الحيّة + محرّك الضبط العاطفي.
 */
object ChildSession {

    /** بوابة الحالة اللحظية */
    val gate = MutableStateFlow<Gate>(Gate.Open)
    /** هل نحن الآن أثناء وضع الليل؟ */
    val night = MutableStateFlow(false)
    /** استراحة عيون مفروضة */
    val eyeBreak = MutableStateFlow(false)
    /** تحذير اقتراب نفاد الوقت */
    val limitWarning = MutableStateFlow(false)
    /** الدقائق المتبقية من مدة اللعب اليومية (null = بلا حدّ) */
    private val _remainingMin = MutableStateFlow<Int?>(null)
    val remainingMin: StateFlow<Int?> = _remainingMin.asStateFlow()

    /** القسم الحالي */
    @Volatile var currentSection: String = "home"
    @Volatile var foreground: Boolean = false       // هل واجهة الطفل في المقدّمة؟

    private var continuousSec = 0
    private var pendingSec = 0
    private var warned = false
    private var stateFor: Long = 0                  // للطفل المُفعَّل في الحالة الحالية

    fun child(): Child? = Repo.child(Repo.prefs.activeChildId)

    /** يُعاد تفعيل الحالة عند دخول/خروج الطفل. */
    fun activate(c: Child?) {
        // Seconds not yet flushed belong to the outgoing child, so they are saved under its id
        // before stateFor changes. The launch is needed because activate is not suspending.
        if (stateFor != 0L && c?.id != stateFor && pendingSec > 0) {
            val prev = stateFor; val sec = pendingSec; pendingSec = 0
            Repo.appScope.launch { Repo.addUsage(prev, if (currentSection == "home") "games" else currentSection, sec, true) }
        }
        if (stateFor != (c?.id ?: 0L)) {
            // تبديل طفل/دخول/خروج: أعِد الضبط وأنهِ الصوت
            continuousSec = 0; warned = false; lastSection = ""
            eyeBreak.value = false; limitWarning.value = false; _remainingMin.value = null
            Speaker.stop()
        }
        stateFor = c?.id ?: 0L
        if (c == null) { gate.value = Gate.Open; return }
        val now = java.time.LocalDateTime.now()
        val used = Repo.usedTodaySec(c.id)
        gate.value = Rules.gate(c, now, used)
        Calm.set(Rules.calmFactor(c, now))
        night.value = Rules.isNight(c, now)
    }

    // ─── المؤقت الدوري ───

    /**
     * تنفّذ كل ثانية: تحدّث البوابة والضبط، وتُراكم وقت الاستخدام.
     */
    suspend fun runTicker() {
        while (coroutineContext.isActive) {
            val c = if (Repo.prefs.childModeActive) child() else null
            if (c != null) tick(c)
            delay(1000)
        }
    }

    private suspend fun tick(c: Child) {
        if (stateFor != c.id) activate(c)
        val now = java.time.LocalDateTime.now()
        Sfx.enabled = c.settings.soundEffects
        // Counts seconds not yet flushed, so the gate reacts before they reach storage.
        var used = Repo.usedTodaySec(c.id) + pendingSec
        val g = Rules.gate(c, now, used)
        gate.value = g
        Calm.set(Rules.calmFactor(c, now))
        night.value = Rules.isNight(c, now)

        // تراكم استخدام حقيقي فقط (ليلاً/محجوبوها لا يُحتسبان)
        if (g == Gate.Open && foreground && !eyeBreak.value) {
            pendingSec++
            continuousSec++
            used++
            // عدّاد الوقت المتبقي
            val limit = c.settings.dailyLimitMin * 60
            // Rounds up to whole minutes, e.g. limit 1800 s and used 1741 s leaves 59 s, shown as
            // (59+59)/60 = 1; at 1800 s it shows 0.
            val remain = (((limit - used).coerceAtLeast(0)) + 59) / 60
            _remainingMin.value = if (limit > 0) remain else null
            // تحذير الاقتراب
            if (limit > 0 && !warned && remain <= c.settings.limitWarningMin) {
                // warned keeps the warning to once until resetDayFlags or a child switch clears
                // it.
                warned = true; limitWarning.value = true
            }
            // فرض استراحة عيون
            if (c.settings.eyeBreakEveryMin > 0 && continuousSec >= c.settings.eyeBreakEveryMin * 60) {
                continuousSec = 0; eyeBreak.value = true
            }
        }
        // Any closed gate restarts the continuous count, so the eye break is measured from
        // reopening.
        if (g != Gate.Open) continuousSec = 0

        // رحّل كل ~15ث، أو فوراً عند تغيّر القسم
        if (pendingSec >= 15 || (pendingSec > 0 && currentSection != lastSection)) flushUsage(c.id)
    }

    private var lastSection = ""

    suspend fun flushUsage(childId: Long) {
        if (pendingSec <= 0) return
        val sec = pendingSec; pendingSec = 0
        // A flush after a section change starts a new usage session; "home" time is recorded as
        // "games".
        val newSession = currentSection != lastSection
        lastSection = currentSection
        Repo.addUsage(childId, if (currentSection == "home") "games" else currentSection, sec, newSession)
    }

    fun resetDayFlags() { warned = false; limitWarning.value = false }

    // ─── حلقة محرّك الأوامر ───

    private val wakeUp = Channel<Unit>(Channel.CONFLATED)
    fun wake() { wakeUp.trySend(Unit) }

    /**
     * يجلب الأوامر وينفّذها ويُقرّ بها، ثم ينتظر مهلة الاقتراع
     * أو إيقاظاً فورياً عبر wake().
     */
    suspend fun runPoller(onExit: () -> Unit, onLogout: () -> Unit) {
        var cycles = 0
        while (coroutineContext.isActive) {
            if (Repo.prefs.childModeActive && Repo.prefs.token != null) {
                try {
                    val cmds = Repo.api.commands().commands
                    if (cmds.isNotEmpty()) {
                        Repo.refreshMe()
                        for (c in cmds) {
                            when (c.type) {
                                "exit_child_mode" -> onExit()
                                // logout ends this device's session, so its ack goes first, while the token still works
                                "logout" -> { Repo.api.ack(c.id); onLogout() }
                            }
                            // Every command is acknowledged, including unknown types, and only
                            // after its handler returns.
                            Repo.api.ack(c.id)
                        }
                    }
                    // دفعة دورية للإحصائيات والجلسات حتى بلا أوامر
                    Repo.uploadPending()
                    // كل 6 دورات: زامن المكتبة + نزّل الملفات المُسبقة للعمل دون إنترنت
                    cycles++
                    if (cycles % 6 == 0) { runCatching { Repo.syncCatalog(); Repo.downloadOffline() } }
                } catch (e: ApiException) {
                    // A 401 logs out, and the loop waits for child mode and a token again; other
                    // errors are swallowed and retried next cycle.
                    if (e.status == 401) onLogout()
                } catch (_: Exception) { /* ليس متصلاً: نتابع المحاولة */ }
            } else {
                // Without child mode or a token, rechecks every 3 s instead of polling.
                delay(3_000); continue
            }
            // Waits pollSeconds or until wake(); the conflated channel merges repeated wakes into
            // one.
            withTimeoutOrNull(Repo.prefs.pollSeconds * 1_000L) { wakeUp.receive() }
        }
    }
}
