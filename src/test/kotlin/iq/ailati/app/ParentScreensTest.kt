/*
 * Drives the family home's sub-screens through Compose test actions against the stub server. Where
 * the screen alone cannot prove an effect, the test reads the server back through Repo.api. Each
 * test builds its family, and any child, inside the launch block.
 */
package iq.ailati.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import iq.ailati.app.child.Kiosk
import iq.ailati.app.data.Api
import iq.ailati.app.data.Repo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The family home's sub-screens: PIN, a child's report, notices, about and suggestions. */
class ParentScreensTest : AppTest() {
    @Before fun server() { Repo.prefs.serverUrl = Stub.url } // for the set-up calls made before launch()
    /** [tap] for the family home's rows below the fold. */
    private fun stap(t: String) {
        ui.waitForIdle()
        // runCatching covers a screen with nothing scrollable, or a row the scroll cannot reach;
        // tap then looks for the row as it is.
        runCatching { ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(t, substring = true)) }
        tap(t)
    }
    private fun back() { ui.onNodeWithContentDescription("رجوع").performClick(); ui.waitForIdle() }
    /** Keys below the fold (the error line pushes them down) are scrolled to first. */
    private fun pin(p: String) = "$p✓".forEach { ui.onNodeWithText("$it").performScrollTo().performClick(); ui.waitForIdle() }
    private fun addChild() = runBlocking {
        // The returned session is saved so Repo knows the new child; only the first listed child's
        // id is returned.
        Repo.api.addChildren(listOf(Api.NewChild("علي", "", "boy", 2020, "avatar_02"))).also { Repo.saveSession(it) }.children.first().id
    }

    @Test fun setFamilyPin() {
        launch { family() }
        stap("رمز ولي الأمر"); see("اختر رمزاً من ٤ إلى ٦ أرقام")
        pin("1234"); see("أعد كتابة الرمز للتأكيد")
        // A confirmation that differs is refused and the first step comes back, so 2580 is then
        // entered twice.
        pin("4321"); see("الرمزان غير متطابقين. أعد المحاولة."); see("اختر رمزاً من ٤ إلى ٦ أرقام")
        pin("2580"); see("أعد كتابة الرمز للتأكيد"); pin("2580"); see("مضبوط ✓")
        // The server keeps only a hash, which must match the confirmed PIN and not the refused
        // first one.
        val hash = runBlocking { Repo.api.me() }.family.pinHash
        assertTrue(Kiosk.verifyPin("2580", hash) && !Kiosk.verifyPin("1234", hash))
    }

    @Test fun childReport() {
        launch {
            family(); val kid = addChild()
            // The completion is uploaded before launch, so the report reads it from the server.
            runBlocking { Repo.markCompleted(kid, 101); assertTrue(Repo.uploadPending()) }
        }
        stap("التقرير"); see("تقرير علي"); see("وقت الاستخدام: ")
        see("ما أكمله (1)"); see("✓ الأرنب والجزرة"); see("الاختبارات")
        tap("آخر 30 يوماً"); see("ما أكمله (1)")
    }

    @Test fun noticesMarkedRead() {
        launch { family(); addChild() }
        stap("إشعارات العائلة"); see("● أُضيف طفل")
        // The button and the unread dot go, the notice stays, and the server counts zero unread.
        tap("تعليم الكل كمقروء"); gone("تعليم الكل كمقروء"); gone("● ")
        see("أُضيف طفل")
        assertEquals(0, runBlocking { Repo.api.notices() }.unread)
    }

    @Test fun about() {
        launch { family() }
        stap("عن التطبيق"); see("الإصدار 1.0.0-beta13")
        // The about text comes from the server after the screen opens, so the test waits up to 15
        // s for it.
        ui.waitUntil(15_000) { Repo.info.value.about.text.isNotBlank() }
        see("عائلتي"); see(Repo.info.value.about.text)
    }

    @Test fun suggestions() {
        launch {
            family() // another family's public idea, then ours
            // This idea is made while the first family is signed in. The next family() replaces
            // the session, so the idea belongs to another family.
            runBlocking { Repo.api.newSuggestion("idea", "قصص عن البحر", "", null) }
            family()
        }
        stap("الاقتراحات"); see("لم ترسل اقتراحاً بعد."); see("أفكار العائلات الأخرى"); see("قصص عن البحر")
        tap("اقتراح جديد"); tap("إرسال"); see("الحقل «العنوان» مطلوب.")
        type("العنوان", "ألعاب حروف"); type("التفاصيل", "لعبة للحروف"); tap("إرسال")
        see("فكرة · وصلنا · الأصوات: "); see("ألعاب حروف"); see("لا رسائل بعد.")
        type("رسالتك", "شكراً لكم"); tap("إرسال"); see("شكراً لكم"); gone("لا رسائل بعد.")
        back(); see("ألعاب حروف"); gone("لم ترسل اقتراحاً بعد.")
        tap("قصص عن البحر"); tap("أؤيد هذه الفكرة"); see("إلغاء صوتي"); see("الأصوات: 1")
        tap("إلغاء صوتي"); see("أؤيد هذه الفكرة"); see("الأصوات: 0")
        // After voting and withdrawing, no other family's idea still holds this family's vote on
        // the server.
        assertTrue(runBlocking { Repo.api.suggestions() }.others.none { it.voted })
    }
}
