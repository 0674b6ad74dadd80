package iq.ailati.app

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import iq.ailati.app.child.Gate
import iq.ailati.app.child.Rules
import iq.ailati.app.data.Api
import iq.ailati.app.data.Child
import iq.ailati.app.data.ChildSettings
import iq.ailati.app.data.Repo
import iq.ailati.app.data.Schedule
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The kid world: picking a child, the home, sections, the locks of ChildSession, and leaving with the PIN. */
class KidWorldTest : AppTest() {
    private val pin = "2468"
    private var ids = listOf<Long>()

    /** A family with PIN [pin] and six-year-old children [names], [setup] done through the parent's Api, then child mode for all. */
    private fun enter(vararg names: String, setup: suspend (Long) -> Unit = {}) {
        launch {
            family()
            runBlocking {
                Repo.api.setPin(pin)
                ids = Repo.api.addChildren(names.map { Api.NewChild(it, "$it علي", "girl", LocalDate.now().year - 6, "avatar_01") }).children.map { it.id }
                setup(ids[0])
                Repo.refreshMe(); Repo.syncCatalog()
            }
        }
        scenario!!.onActivity { it.enterChildMode(ids) }
    }

    private fun icon(label: String) { ui.onAllNodesWithContentDescription(label)[0].performClick(); ui.waitForIdle() }

    /** Scrolls the kid grid to [text] and taps it. */
    private fun pick(text: String) {
        ui.waitUntil(15_000) { ui.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)); tap(text)
    }

    /** Lets seconds pass on the main looper, one at a time as ChildSession's ticker counts them, until [text] shows. */
    private fun passUntil(text: String, max: Int = 90) {
        for (s in 0..max) {
            if (all(text).fetchSemanticsNodes().isNotEmpty()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(20)
        }
        see(text, 1)
    }

    /** Types [code] on the PinPad (its keys, drawn above the kid world) and submits it. */
    private fun typePin(code: String) = (code.map { "$it" } + "✓").forEach {
        ui.onAllNodes(hasText(it) and hasClickAction()).onLast().performClick(); ui.waitForIdle()
    }

    @Test fun pickChild() {
        enter("Sara", "Omar")
        see("مَن سيلعب الآن؟"); see("Omar")
        tap("Sara"); see("بيت Sara")
        icon("تغيير الطفل"); see("مَن سيلعب الآن؟")
        tap("Omar"); see("بيت Omar")
    }

    @Test fun home() {
        enter("Sara")
        see("بيت Sara")
        assertEquals(1, ui.onAllNodesWithContentDescription("نجومي").fetchSemanticsNodes().size)
        see("لنبدأ بهذا"); see("رحلتي · المرحلة 1"); see("البداية")
        passUntil("بقي ${Repo.child(ids[0])!!.settings.dailyLimitMin} دقيقة اليوم", 1) // the ticker's first second
        for (t in listOf("أسبوع الحيوانات", "قصص", "ألعاب", "تلوين", "مدرستي")) {
            ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(t)); see(t)
        }
    }

    @Test fun section() {
        enter("Sara")
        pick("قصص")
        see("الأرنب والجزرة"); gone("لنبدأ بهذا")
        tap("الأرنب والجزرة"); see("خرج الأرنب إلى الحديقة")
    }

    @Test fun locksAndCare() {
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val now = LocalDateTime.now()
        val (from, to) = now.minusHours(1).format(hhmm) to now.plusHours(1).format(hhmm)
        enter("Sara") { id ->
            Repo.api.updateSettings(id, buildJsonObject { put("daily_limit_min", 10); put("limit_warning_min", 5); put("eye_break_every_min", 1) })
            Repo.addUsage(id, "games", 300, true) // half the day's 10 minutes already played
        }
        val id = ids[0]
        passUntil("بقي 5 دقيقة من وقت اللعب اليوم"); icon("حسناً")
        passUntil("استراحة عيون") // a minute of play
        ui.mainClock.advanceTimeBy(21_000); icon("عدت"); gone("استراحة عيون")
        runBlocking { Repo.addUsage(id, "games", 300, true) }
        passUntil("انتهى وقت اللعب اليوم")
        // schedules set by the parent come back in `me`; sleep outranks the rest, a schedule outranks the limit
        fun schedules(vararg s: Schedule) = runBlocking { Repo.api.updateSchedules(id, s.toList()); Repo.refreshMe() }
        schedules(Schedule(kind = "meal", label = "وقت الغداء", start = from, end = to), Schedule(kind = "sleep", start = from, end = to))
        passUntil("حان وقت النوم")
        schedules(Schedule(kind = "meal", label = "وقت الغداء", start = from, end = to))
        passUntil("وقت الغداء"); see("نعود للعب عند الساعة $to")
    }

    @Test fun leaveWithPin() {
        enter("Sara")
        see("بيت Sara")
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("ولي الأمر"))
        icon("ولي الأمر"); see("رمز ولي الأمر")
        typePin("1357"); see("الرمز غير صحيح")
        repeat(4) { typePin("1357") }
        see("محاولات كثيرة، انتظر 1 دقيقة"); assertEquals(5, Repo.prefs.pinFails)
        typePin(pin); see("انتظر 1 دقيقة ثم حاول"); assertTrue(Repo.prefs.childModeActive)
        assertTrue(Repo.prefs.pinWaitUntil - System.currentTimeMillis() in 50_000..60_000)
        Repo.prefs.pinWaitUntil = System.currentTimeMillis() - 1 // the minute has passed: the wait runs on the wall clock
        typePin(pin); see("دخول عالم الطفل")
        assertFalse(Repo.prefs.childModeActive); assertEquals(0, Repo.prefs.pinFails)
    }

    /** Rules.gate: a lock outranks schedules, schedules the limit; a schedule past midnight belongs to the day it starts; limit 0 is none. */
    @Test fun gateRules() {
        val sat = LocalDateTime.of(2025, 3, 1, 1, 0) // a Saturday, 01:00
        val friNight = Schedule(kind = "sleep", daysMask = Rules.dayBit(sat.dayOfWeek.minus(1)), start = "21:00", end = "07:00")
        fun kid(s: ChildSettings = ChildSettings(), vararg sc: Schedule) = Child(id = 1, settings = s, schedules = sc.toList())
        assertEquals(Gate.Scheduled(friNight), Rules.gate(kid(ChildSettings(), friNight), sat, 0))
        assertEquals(Gate.Open, Rules.gate(kid(ChildSettings(), friNight), sat.plusDays(1), 0)) // Sunday 01:00: Saturday night is not set
        assertEquals(Gate.Open, Rules.gate(kid(ChildSettings(), friNight.copy(start = "07:00")), sat, 0)) // start = end: empty
        assertEquals(Gate.Locked, Rules.gate(kid(ChildSettings(isLocked = true), friNight), sat, 0))
        assertEquals(Gate.LimitReached, Rules.gate(kid(ChildSettings(dailyLimitMin = 30)), sat, 1800))
        assertEquals(Gate.Open, Rules.gate(kid(ChildSettings(dailyLimitMin = 30)), sat, 1799))
        assertEquals(Gate.Open, Rules.gate(kid(ChildSettings(dailyLimitMin = 0)), sat, 99_999))
    }
}
