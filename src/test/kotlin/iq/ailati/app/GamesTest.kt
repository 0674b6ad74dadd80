package iq.ailati.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import iq.ailati.app.data.Api
import iq.ailati.app.data.Repo
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Each game of stubs/catalog.json played to its win from the games section of a six-year-old's kid world. */
class GamesTest : AppTest() {
    private var kid = 0L
    private val done get() = Repo.local.value.progress.values.any { it.childId == kid && it.completed }
    /** The game's own tap targets: every clickable but the top bar's back and the sound button. */
    private val board get() = ui.onAllNodes(hasClickAction() and !hasContentDescription("رجوع") and !hasContentDescription("استمع"))
    private fun boardSize() = board.fetchSemanticsNodes().size

    /** Signs in a family with a child whose levels are all open, does [setup], enters child mode and opens [title] through the games section, as a child does. */
    private fun open(title: String, setup: () -> Unit = {}) {
        launch {
            family()
            runBlocking {
                Repo.api.addChildren(listOf(Api.NewChild("سارة", "سارة علي", "girl", LocalDate.now().year - 6, "avatar_01")))
                kid = Repo.refreshMe().children[0].id
                // every game in its section at once: the parent's setting that opens all levels
                Repo.api.updateSettings(kid, buildJsonObject { put("unlock_all_levels", true) })
                Repo.refreshMe(); Repo.syncCatalog()
            }
            setup()
        }
        scenario!!.onActivity { it.enterChildMode(listOf(kid)) }
        pick("ألعاب"); pick(title)
    }

    /** Scrolls the kid grid to [text] and taps it. */
    private fun pick(text: String) {
        ui.waitUntil(15_000) { runCatching { ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }.isSuccess }
        tap(text)
    }

    private fun hit(i: Int) { if (i < boardSize()) board[i].performClick(); ui.waitForIdle() }
    private fun pass(ms: Long) { ui.mainClock.advanceTimeBy(ms); ui.waitForIdle() }

    /** Plays [round] until the content is completed, then checks its stars: kept for the content, shown, and the child's. */
    private fun win(id: Long, stars: Int? = null, round: () -> Unit) {
        repeat(20) { if (!done) round() }
        ui.waitUntil(10_000) { Repo.isCompleted(kid, id) }
        val s = Repo.local.value.progress["$kid:$id"]!!.stars
        if (stars != null) assertEquals(stars, s) else assertTrue(s in 1..3)
        // best-of stars for the content plus 2 for its skill, seen for the first time
        see("+${s + 2} ⭐"); assertEquals(s + 2, Repo.starsOf(kid))
    }

    @Test fun memory() {
        open("ذاكرة الحيوانات")
        ui.waitUntil(10_000) { boardSize() == 6 }
        // matched cards ignore taps and stay open; a miss flips back after 900 ms
        win(106) { for (i in 0 until 6) for (j in i + 1 until 6) { if (!done) { hit(i); hit(j); pass(1000) } } }
    }

    @Test fun matching() {
        open("صِل الصغير بأمه")
        ui.waitUntil(10_000) { boardSize() == 6 }
        // left column first, then the shuffled right one; a miss clears the pick
        win(107) { for (l in 0 until 3) for (r in 3 until 6) { hit(l); hit(r) }; pass(600) }
    }

    @Test fun soundMatch() {
        open("من صاحب الصوت؟")
        ui.onNodeWithContentDescription("استمع").performClick()
        ui.waitUntil(10_000) { boardSize() == 3 }
        // the right picture locks the board and moves to the next sound after 900 ms
        win(108) { for (i in 0 until 3) hit(i); pass(1000) }
    }

    @Test fun bubbles() {
        open("فقاعات الألوان")
        see("فرقع هذا اللون")
        // popped bubbles leave the tree, so the taps go from the last; three rounds win
        win(109) { for (i in boardSize() - 1 downTo 0) hit(i); pass(700) }
    }

    @Test fun counting() {
        open("عدّ النجوم")
        see("كم نجمة ترى؟")
        ui.waitUntil(10_000) { boardSize() == 3 }
        win(110) { for (i in 0 until 3) { if (!done) { hit(i); pass(700) } } }
    }

    @Test fun puzzle() {
        open("أحجية الألوان")
        // the 2x2 pieces are drawn on a Canvas: slots are tapped where they stand, after the image loads
        ui.waitUntil(15_000) { ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        val root = ui.onAllNodes(isRoot())[0]
        val box = root.fetchSemanticsNode().boundsInRoot
        var d = 1f; scenario!!.onActivity { d = it.resources.displayMetrics.density }
        // below the top bar (its 8 dp padding), inside the game's 16 dp frame, a square image centred
        val top = ui.onNodeWithContentDescription("رجوع").fetchSemanticsNode().boundsInRoot.bottom + 8 * d
        val side = minOf(box.width, box.bottom - top) - 32 * d
        val cx = box.width / 2; val cy = (top + box.bottom) / 2
        fun slot(s: Int) = Offset(cx + (s % 2 * 2 - 1) * side / 4, cy + (s / 2 * 2 - 1) * side / 4)
        // adjacent swaps through all 24 orders of the four pieces: the solved one is among them
        val swaps = "23 12 01 23 01 12 23 01 23 12 01 23 01 12 23 01 23 12 01 23 01 12 23".split(" ")
        win(111) {
            for (w in swaps) if (!done) {
                w.forEach { c -> root.performTouchInput { click(slot(c - '0')) }; ui.waitForIdle() }
                pass(100)
            }
            pass(1000)
        }
    }

    @Test fun html5() {
        // an extraction that was cut off after the start of its entry page is done again
        open("فرقع البالون") {
            val pkg = Repo.content(112)!!.game!!.pkg!!
            File(Repo.appContext.filesDir, "games/112_${pkg.checksum.take(10)}/index.html").apply { parentFile!!.mkdirs(); writeText("<html>") }
        }
        // the package is unzipped and its entry page loaded; under Robolectric no script runs, so the
        // page's call to the bridge is made here
        var web: WebView? = null
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        ui.waitUntil(20_000) { scenario!!.onActivity { web = find(it.window.decorView) }; web != null }
        val page = File(java.net.URI(shadowOf(web).lastLoadedUrl))
        assertEquals("index.html", page.name); assertTrue(page.readText().contains("Ailati"))
        val bridge = shadowOf(web).getJavascriptInterface("Ailati")
        bridge.javaClass.getMethod("complete", Int::class.java).invoke(bridge, 3)
        win(112, 3) { pass(100) }
    }
}
