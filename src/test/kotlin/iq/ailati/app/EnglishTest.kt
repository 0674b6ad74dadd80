package iq.ailati.app

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import iq.ailati.app.data.Api
import iq.ailati.app.data.En
import iq.ailati.app.data.EnUploadBody
import iq.ailati.app.data.EnWordUp
import iq.ailati.app.data.Repo
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The English school of a six-year-old, on stubs/catalog.json's levels Animals (Pets: cat, dog, fish) and Colours. */
@Config(qualifiers = "w411dp-h891dp")
class EnglishTest : AppTest() {
    private var kid = 0L
    private fun id(en: String) = listOf("cat", "dog", "fish").indexOf(en) + 1L
    private val words get() = En.local.value.words.values.filter { it.childId == kid }
    /** Every clip the players are given; none plays (null: as without a provider), so the school music never loops. */
    private val asked = mutableListOf<DataSource>()
    private fun hear() = ShadowMediaPlayer.setMediaInfoProvider { asked += it; null }
    private fun said(en: String) = En.clip("en", en)!!.let { m -> asked.any { it == DataSource.toDataSource(Repo.mediaSource(m)) || it == DataSource.toDataSource(Repo.mediaUrl(m)) } }

    /** A word row as the server keeps it: [mask] the games it was right in, mastered or not. */
    private fun row(en: String, mask: Int, mastered: Boolean) = EnWordUp(kid, id(en), 2, 2, mask, 1, "2020-01-01", true,
        "2020-01-02T00:00:00".takeIf { mastered }, if (mastered) 1 else 0, "2099-01-01T00:00:00".takeIf { mastered })

    /** A family with a six-year-old whose English progress [seed] puts on the server, in child mode, opened at "مدرستي". */
    private fun school(seed: () -> List<EnWordUp> = { emptyList() }) {
        launch {
            family()
            runBlocking {
                Repo.api.addChildren(listOf(Api.NewChild("سارة", "سارة علي", "girl", LocalDate.now().year - 6, "avatar_01")))
                kid = Repo.refreshMe().children[0].id
                seed().takeIf { it.isNotEmpty() }?.let { Repo.api.uploadEnglish(EnUploadBody(it)) }
                Repo.syncCatalog() // the catalog, and the progress restored from the server as on a new phone
            }
        }
        scenario!!.onActivity { it.enterChildMode(listOf(kid)) }
        ui.waitUntil(15_000) { runCatching { ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("مدرستي")) }.isSuccess }
        tap("مدرستي")
    }

    private fun cd(d: String) {
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodesWithContentDescription(d)[0].performClick(); ui.waitForIdle()
    }

    /** Lets [ms] pass for compose effects and for coroutine delays on the main looper. */
    private fun pass(ms: Long) {
        ui.mainClock.advanceTimeBy(ms); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); ui.waitForIdle()
    }

    /** Runs [block] on the app's main scope while the main looper runs: blocking the main thread could wait on En's lock,
     *  held by an En call of the app (the poller's upload, a game's answer) that resumes on that thread. */
    private fun <T> onMain(block: suspend () -> T): T {
        val job = Repo.appScope.async { block() }
        val end = System.currentTimeMillis() + 15_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < end) { "still running after 15 s" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        return runBlocking { job.await() }
    }

    /** The Pets cards from the home: cat, dog, fish, then the closing page. */
    private fun cards() {
        tap("Pets")
        for (w in listOf("cat", "dog", "fish")) { see(w); cd("التالي"); pass(1000) }
        see("Well done!")
    }

    /** One balloon round: pops [order] until the right one; returns the misses. */
    private fun round(order: List<String>): Int {
        var misses = 0
        for (w in order) {
            val (tries, right) = words.sumOf { it.attempts } to (En.wordSt(kid, id(w))?.correct ?: 0)
            // a tap while the last round's praise still plays is ignored: tap again once it has passed
            var n = 0
            do { check(n++ < 5) { "balloon $w not popped" }; pass(1600); cd(w); pass(800) }
            while (runCatching { ui.waitUntil(4_000) { words.sumOf { it.attempts } > tries } }.isFailure)
            if ((En.wordSt(kid, id(w))?.correct ?: 0) > right) { pass(1600); return misses }
            misses++; pass(300)
        }
        error("no balloon was right")
    }

    @Test fun home() {
        school { listOf(row("cat", 0b1101, true)) }
        see("Level 1 · Animals"); see("أتقنت 1 من 3 كلمة") // the mastered cat came back from the server
        see("هدف اليوم"); see("تعلّم خمس كلمات اليوم وافتح صندوق الهدية"); see("0 / 5")
        see("Pets"); see("1/3")
        assertTrue(all("Colours").fetchSemanticsNodes().isEmpty()) // locked until Animals is passed
    }

    @Test fun cardsAndSpeech() {
        hear(); school()
        cards(); see("هيا نلعب بالكلمات الجديدة")
        assertTrue(En.sawCards(kid, 1))
        cd("رجوع"); tap("Pets") // seen cards: the station with its games and words
        see("بطاقات الكلمات"); see("البالونات")
        asked.clear(); tap("dog")
        ui.waitUntil(5_000) { said("dog") }
    }

    @Test fun balloons() {
        school()
        cards(); cd("رجوع"); tap("Pets"); tap("البالونات")
        // four rounds of three balloons; a wrong pop counts against the round's word
        val misses = (1..4).sumOf { round(listOf("cat", "dog", "fish").shuffled()) }
        assertEquals(4, words.sumOf { it.correct }); assertEquals(misses, words.sumOf { it.attempts - it.correct })
        val stars = if (misses == 0) 3 else if (misses <= 2) 2 else 1
        see("+$stars ⭐"); assertEquals(stars, Repo.starsOf(kid))
        assertTrue(words.all { it.gamesMask == 1 shl 2 && it.daysCorrect == 1 && it.masteredAt == null })
        // the progress reaches the server and is then clean
        assertTrue(onMain { En.uploadPending() }); assertTrue(words.none { it.dirty })
        val server = runBlocking { Repo.api.englishProgress(kid) }.words.associateBy { it.wordId }
        for (w in words) assertEquals(w.attempts to w.correct, server[w.wordId]!!.attempts to server[w.wordId]!!.correct)
        cd("متابعة"); cd("رجوع"); see("3 / 5"); see("3 من 5 كلمات — أكمل لفتح الهدية") // today's words
    }

    /** The next day, as En stores it: today's answers moved to yesterday, under En's own lock. */
    private fun nextDay() = onMain {
        (En::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null) as Mutex).withLock {
            En.file("en_local.json").run { writeText(readText().replace("${LocalDate.now()}", "${LocalDate.now().minusDays(1)}")) }
            En.init()
        }
    }

    @Test fun levelChest() {
        // A new child masters Pets through three of its games on two days, each round saying its word
        hear(); school()
        see("أتقنت 0 من 3 كلمة"); ui.waitUntil(5_000) { "$kid" in En.local.value.levelSeen } // the level reached is recorded
        cards()
        for (game in listOf("العب", "البالونات", "الذاكرة")) {
            asked.clear()
            if (game == "العب") cd(game) else { tap("Pets"); tap(game) } // the cards' button opens the first game, the warm-up
            ui.waitUntil(5_000) { listOf("cat", "dog", "fish").any(::said) } // before any pop
            repeat(3) { round(listOf("cat", "dog", "fish").shuffled()) } // the first three rounds hold each word once
            if (game == "العب") nextDay() else cd("رجوع")
            cd("رجوع")
        }
        assertTrue(words.all { it.masteredAt != null && it.gamesMask == 0b1101 })
        tap("🎁"); see("+20 نجوم!"); assertEquals(20, Repo.starsOf(kid))
        cd("تم"); gone("🎁"); see("Level 2 · Colours"); see("Colours")
    }
}
