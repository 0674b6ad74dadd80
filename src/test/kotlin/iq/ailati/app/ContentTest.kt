package iq.ailati.app

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import iq.ailati.app.child.Say
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Api
import iq.ailati.app.data.Media
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.kid.Tool
import iq.ailati.app.ui.kid.commit
import java.io.IOException
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** The kid's content: each player to its end with stars, stickers and progress; quiz, journey, theme, mine. */
class ContentTest : AppTest() {
    private var kid = 0L
    private val played = mutableListOf<DataSource>()

    // Every clip "plays" for 900 ms of looper time; the sources asked for are kept.
    @Before fun media() = ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(900, 0) }

    /** A six-year-old girl (stage 5–6) with [settings] from her parent, [setup] done, then child mode. */
    private fun enter(settings: JsonObject? = null, setup: suspend () -> Unit = {}) {
        launch {
            family()
            runBlocking {
                kid = Repo.api.addChildren(listOf(Api.NewChild("Sara", "Sara علي", "girl", LocalDate.now().year - 6, "avatar_01"))).children[0].id
                settings?.let { Repo.api.updateSettings(kid, it) }
                Repo.refreshMe(); Repo.syncCatalog(); setup()
            }
        }
        scenario!!.onActivity { it.enterChildMode(listOf(kid)) }
        see("بيت Sara")
    }

    private fun desc(d: String) {
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodesWithContentDescription(d)[0].also { runCatching { it.performScrollTo() } }.performClick(); ui.waitForIdle()
    }

    /** Scrolls the list on screen to [text]; [pick] also taps it. */
    private fun scroll(text: String) {
        ui.waitUntil(15_000) { ui.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true)); see(text)
    }
    private fun pick(text: String) { scroll(text); tap(text) }

    /** Opens content [title] from the journey, as the kid does. */
    private fun open(title: String) { tap("رحلتي"); see("المرحلة 1 · البداية"); pick(title) }

    /** Lets looper time pass in half seconds until [done]. */
    private fun pass(max: Int = 40, done: () -> Boolean): Boolean {
        for (i in 0..max) {
            if (done()) return true
            ui.mainClock.advanceTimeBy(500) // compose effects' delays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(20); ui.waitForIdle()
        }
        return false
    }
    private fun passUntil(text: String) { pass { all(text).fetchSemanticsNodes().isNotEmpty() }; see(text, 1) }
    private fun heard(m: Media?) = assertTrue("played: $played", pass { played.any { it in sources(m) } })

    /** The first view of class [c] on screen (a player's VideoView or WebView). */
    private fun <V : View> view(c: Class<V>): V {
        var found: V? = null
        fun walk(v: View) { if (c.isInstance(v)) found = c.cast(v) else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        runCatching { ui.waitUntil(15_000) { scenario!!.onActivity { walk(it.window.decorView) }; found != null } }
            .onFailure { throw AssertionError("no ${c.simpleName}; the screen shows: ${texts()}") }
        return found!!
    }

    /** The celebration of content [id]: completed with 3 stars (and [sticker] new), back to the journey after it. */
    private fun finished(id: Long, sticker: String? = null) {
        assertTrue(pass { ui.onAllNodesWithContentDescription("متابعة").fetchSemanticsNodes().isNotEmpty() })
        sticker?.let { see("ملصق جديد!"); see(it) }
        val p = Repo.local.value.progress["$kid:$id"]!!
        assertTrue(p.completed && p.dirty); assertEquals(100, p.progressPct); assertEquals(3, p.stars)
        desc("متابعة"); see("المرحلة ") // the journey, where it was left
    }

    private fun sources(m: Media?) = listOf(Repo.mediaUrl(m!!), Repo.mediaFile(m).toURI().toString()).map(DataSource::toDataSource)

    @Test fun story() {
        enter()
        open("الأرنب والجزرة"); see("خرج الأرنب إلى الحديقة."); see("1 / 2")
        val pages = Repo.content(101)!!.story!!.pages
        heard(pages[0].sentences[0].audio) // each page is read with its own clips
        desc("الصفحة التالية"); see("وجد جزرة كبيرة."); see("2 / 2")
        heard(pages[1].sentences[0].audio)
        assertTrue(pass { Repo.local.value.progress["$kid:101"]?.lastPosition == 1 }) // saved off the main thread
        desc("انتهيت"); finished(101, "قارئ صغير")
        val stars = Repo.starsOf(kid)
        assertEquals(3 + 2, stars) // 3 stars and 2 for the new skill
        // the next upload sends the completion, the sticker and the stars
        assertTrue(runBlocking { Repo.uploadPending() })
        val r = runBlocking { Repo.api.report(kid) }
        assertEquals(listOf(101L), r.completed.map { it.id })
        assertEquals(listOf("قارئ صغير"), r.stickers.map { it.name })
        assertEquals(stars, runBlocking { Repo.api.me() }.children.single().starsTotal)
    }

    /** Narration goes on past a clip that can't be read and past one that breaks off, on a phone with no Arabic voice. */
    @Test fun narrationPastBadClips() {
        val ttsFailed = Speaker::class.java.getDeclaredField("ttsFailed").apply { isAccessible = true }
        try {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            fun ds(m: Media) = DataSource.toDataSource(Repo.mediaSource(m)!!)
            val missing = Media(901, "/uploads/missing.wav"); val cut = Media(902, "/uploads/cut.wav")
            ShadowMediaPlayer.addException(ds(missing), IOException("no such file"))
            Speaker.speak("جملة", missing)
            assertFalse(Speaker.busy.value)
            // the first line errors after the second one was prepared and chained to it
            ShadowMediaPlayer.addMediaInfo(ds(cut), ShadowMediaPlayer.MediaInfo(900, 0).apply { scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) })
            Speaker.speakParts(listOf(Say("أولى", cut), Say("ثانية", Media(903, "/uploads/next.wav"))))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertFalse(Speaker.busy.value)
        } finally { Speaker.stop(); ttsFailed.set(Speaker, false) }
    }

    /** A VideoView and the YouTube page both end through their own callback. */
    @Test fun videoAndYoutube() {
        // online as Android reports it: the active network has the internet
        val cm = Repo.appContext.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork!!, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        enter()
        open("ألوان قوس قزح")
        val v = view(VideoView::class.java)
        scenario!!.onActivity { shadowOf(v).onCompletionListener.onCompletion(null) }
        finished(102)
        pick("أنشودة الحروف")
        val yt = shadowOf(view(WebView::class.java)).getJavascriptInterface("Yt")
        val t = Thread { yt.javaClass.getMethod("ended").invoke(yt) }.apply { start() } // as from a WebView thread
        t.join(); finished(105)
    }

    @Test fun audio() {
        enter()
        open("أغنية الصباح"); heard(Repo.content(103)!!.media)
        finished(103)
    }

    @Test fun coloring() {
        enter()
        open("لوّن الشمس"); desc("انتهيت")
        finished(104)
        // a stroke made while a fill still runs is dropped: the fill's write-back loses nothing, and undo keeps its order
        val bmp = mutableStateOf<Bitmap?>(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) })
        val tool = mutableStateOf(Tool.FILL); val busy = mutableStateOf(false); val undo = ArrayDeque<Bitmap>()
        fun draw(moved: Boolean, at: List<Offset>) = commit(CoroutineScope(Dispatchers.Main), bmp, tool, busy, undo, mutableStateOf(Color.Red),
            mutableIntStateOf(0), mutableIntStateOf(0), mutableStateMapOf(Tool.BRUSH to 1), mutableStateOf(null), at, moved)
        draw(false, listOf(Offset(5f, 5f))); tool.value = Tool.BRUSH; draw(true, listOf(Offset(10f, 10f), Offset(60f, 60f)))
        assertTrue(pass { !busy.value })
        assertEquals(1, undo.size)
    }

    @Test fun quiz() {
        enter(buildJsonObject { put("unlock_all_levels", true) })
        open("اختبار الحيوانات")
        // answers: the text option where there is one, else the last option shown; tapped at its top, off its listen button
        fun answer(n: SemanticsNodeInteraction) = n.performTouchInput { click(Offset(centerX, 8f)) }
        val next = listOf("كم رِجلاً للقطة؟", "أيّ صوت هو صوت الكلب؟", "السمكة تعيش في الماء.", "كم لوناً في الصورة؟", "بطل الاختبار")
        see("أين القطة؟")
        val io = Repo::class.java.getDeclaredField("ioLock").apply { isAccessible = true }.get(null) as Mutex
        fun last() = ui.onAllNodes(hasClickAction() and !hasContentDescription("استمع", substring = true) and !hasContentDescription("رجوع")).onLast()
        for ((i, n) in next.withIndex()) {
            // the attempt is saved slowly: meanwhile, a second tap on the last question is no second answer
            if (i == 4) runBlocking { io.lock() }
            when (i) {
                1 -> answer(ui.onAllNodes(hasClickAction() and hasText("٤"))[0]); 3 -> answer(ui.onAllNodes(hasClickAction() and hasText("صح"))[0])
                else -> answer(last())
            }
            if (i == 4) { pass(12) { false }; answer(last()); pass(12) { false }; io.unlock() }
            passUntil(n)
        }
        assertTrue(pass { ui.onAllNodesWithContentDescription("متابعة").fetchSemanticsNodes().isNotEmpty() }); see("بطل الاختبار")
        val a = Repo.local.value.attempts.single()
        assertEquals(201L, a.quizId); assertEquals(5, a.total); assertEquals(5, a.answers.size)
        assertEquals(a.answers.count { it.correct }, a.score)
        assertTrue(a.answers.map { it.questionId }.toSet().size == 5 && a.answers[1].correct && a.answers[3].correct)
        assertTrue(Repo.local.value.progress["$kid:113"]!!.completed)
        assertTrue(runBlocking { Repo.uploadPending() })
        val q = runBlocking { Repo.api.report(kid) }.quizzes
        assertEquals(1, q.attempts); assertEquals(a.score * 100 / 5, q.avgPct)
        assertTrue(Repo.local.value.attempts.isEmpty())
    }

    @Test fun journey() {
        enter()
        tap("رحلتي"); see("المرحلة 1 · البداية")
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("المرحلة 2 · تحديات"))
        fun locks() = ui.onAllNodesWithContentDescription("مقفلة").fetchSemanticsNodes().size
        assertTrue(locks() > 0)
        pick("صِل الصغير بأمه"); see("هَذِهِ الْمَرْحَلَةَ أَوَّلًا"); see("المرحلة 2 · تحديات") // locked: stays
        runBlocking { Repo.levelStates(Repo.child(kid)!!)[0].contentIds.forEach { Repo.markCompleted(kid, it) } }
        ui.waitUntil(15_000) { locks() == 0 }
        pick("صِل الصغير بأمه"); gone("المرحلة 2 · تحديات") // open: the game starts
    }

    @Test fun theme() {
        enter()
        pick("أسبوع الحيوانات")
        see("نتعرّف على حيوانات البيت."); see("نشاط مع العائلة"); see("ارسموا معاً حيوانكم المفضل.")
        scroll("ذاكرة الحيوانات") // 108 sits only in a locked level: hidden
        pick("الأرنب والجزرة"); see("خرج الأرنب إلى الحديقة.")
    }

    @Test fun mine() {
        enter(buildJsonObject { put("gift_title", "دراجة"); put("gift_stars", 6) }) {
            Repo.markCompleted(kid, 101); Repo.awardStars(kid, "c:101", 3)
        }
        desc("نجومي"); see("نجومي وملصقاتي")
        see("هدية Sara"); see("دراجة"); see("3 من 6 نجمة"); see("قارئ صغير")
        see("?") // stickers still to earn
        runBlocking { Repo.awardStars(kid, "c:102", 3) }
        see("هديتك تنتظرك!"); see("اطلب من بابا أو ماما هديتك")
    }
}
