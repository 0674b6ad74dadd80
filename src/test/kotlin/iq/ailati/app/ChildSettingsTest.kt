/*
 * Robolectric UI tests for a child's settings screen, each driving the real app and then checking
 * the stored result through Repo.api. open signs in a family, sets a PIN, adds one girl and
 * scrolls the family screen to her settings. server then re-reads that child from the me call, so
 * each assertion checks what reached the server rather than what the screen shows. The other
 * helpers click by exact text, replace a field's text by its label, and fetch the running activity
 * for Robolectric shadows.
 */
package iq.ailati.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import iq.ailati.app.data.Api
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A child's settings, opened from the family screen: the form, the photo, the name voice, deletion. */
class ChildSettingsTest : AppTest() {
    /**
     * Assigned inside open from the addChildren reply; it is 0 before that.
     */
    private var id = 0L

    /** Signed in with PIN 2468 and one six-year-old girl, her settings open. */
    private fun open() {
        launch {
            family()
            runBlocking {
                Repo.api.setPin("2468")
                // The birth year is always six years before the current year, whenever the test
                // runs.
                id = Repo.api.addChildren(listOf(Api.NewChild("سارة", "", "girl", LocalDate.now().year - 6, "avatar_01"))).children[0].id
            }
        }
        see("الأطفال")
        // Scrolls the first scrollable node, the family screen's list, until the settings entry is
        // composed and on screen.
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("إعدادات الطفل"))
        tap("إعدادات الطفل"); see("سنة الميلاد")
    }

    /** The child as the server has it now. */
    private fun server(): Child? = runBlocking { Repo.api.me() }.children.firstOrNull { it.id == id }

    /** Taps the node whose text is exactly [t] (tap() matches substrings). */
    private fun click(t: String) {
        // performScrollTo throws when the node has no scrollable ancestor, so it is wrapped in
        // runCatching and the click happens either way.
        see(t); ui.onAllNodesWithText(t)[0].also { runCatching { it.performScrollTo() } }.performClick(); ui.waitForIdle()
    }

    /**
     * Finds editable nodes whose text contains the label and replaces the text of the first one.
     */
    private fun field(label: String, value: String) =
        ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performScrollTo().performTextReplacement(value)

    /**
     * onActivity runs its lambda before it returns, so a is set when it is read.
     */
    private fun activity(): Activity { var a: Activity? = null; scenario!!.onActivity { a = it }; return a!! }

    @Test fun editAndSave() {
        open()
        // Captured before any edit so the toggle checks below can expect each switch to hold the
        // opposite of its starting value.
        val was = server()!!.settings
        // Save needs a name.
        field("اسم الطفل", " "); ui.onAllNodesWithText("حفظ")[0].assertIsNotEnabled()
        field("اسم الطفل", "ليلى"); field("الاسم الكامل", "ليلى علي"); ui.onAllNodesWithText("حفظ")[0].assertIsEnabled()
        // the daily-limit slider (the second, after the birth year) snaps to 5 minutes
        ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1].performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(92f) }
        // Each label is clicked once, in order; the switches among them flip once, which is why
        // the assertions below expect the negation of was for those settings, while unlocking all
        // stages is expected to be true outright.
        listOf("ولد", "قطة", "٧–٨", "وردي", "داكن", "10 دقيقة", "30 د", "+ نوم", "البقاء داخل التطبيق",
            "العودة لعائلتي عند تشغيل الهاتف", "أصوات النقرات", "فيديوهات يوتيوب المعتمدة", "فتح كل المراحل", "20 ⭐", "تلوين", "البحر",
        ).forEach(::click)
        field("الهدية", "دراجة")
        click("حفظ"); see("حُفظت الإعدادات ✓")
        val c = server()!!; val s = c.settings
        assertEquals(listOf("ليلى", "ليلى علي", "boy", "avatar_02", 3), listOf(c.nickname, c.fullName, c.gender, c.avatarKey, c.stage.id))
        // The daily limit is 90 because the slider value 92 snaps to the nearest multiple of 5.
        assertEquals(listOf("pink", "on", 90, 10, 30), listOf(s.themeColor, s.nightMode, s.dailyLimitMin, s.eyeBreakEveryMin, s.windDownMin))
        assertEquals(listOf(!was.kioskEnabled, !was.launcherMode, !was.soundEffects, !was.allowYoutube, true),
            listOf(s.kioskEnabled, s.launcherMode, s.soundEffects, s.allowYoutube, s.unlockAllLevels))
        assertEquals(20 to "دراجة", s.giftStars to s.giftTitle)
        // Only the first five characters of the start time are compared, so a value that includes
        // seconds still matches.
        assertEquals(listOf("sleep" to "20:00"), c.schedules.map { it.kind to it.start.take(5) })
        assertEquals(listOf(5) to listOf(2), c.hiddenSections to c.blockedTopics)
        // The kid world follows: her new name, and no colouring section on her home.
        ui.onAllNodesWithContentDescription("رجوع")[0].performClick(); ui.waitForIdle()
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("دخول عالم الطفل")); tap("دخول عالم الطفل")
        see("بيت ليلى")
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("ألعاب")); see("ألعاب")
        // performScrollToNode throws when no child matches, so a failed result shows that the
        // colouring section is absent from her home.
        assertTrue(runCatching { ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("تلوين")) }.isFailure)
    }

    @Test fun photo() {
        open()
        // A 40 by 30 bitmap encoded as PNG supplies the bytes of the picked image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://test/photo.png")
        val a = activity()
        // With the stream registered, the content resolver returns these bytes when the screen
        // opens the uri.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        ui.onAllNodesWithContentDescription("صورة الطفل")[0].performClick(); ui.waitForIdle()
        // Tapping the photo starts an activity for result; the shadow records it so the test can
        // answer with the uri as a picker would.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        see("حُفظت الصورة."); see("إزالة الصورة")
        assertNotNull(server()!!.photo)
        tap("إزالة الصورة"); see("أُزيلت الصورة"); gone("إزالة الصورة")
        assertNull(server()!!.photo)
    }

    @Test fun nameVoice() {
        open()
        val a = activity()
        // Granting the permission up front lets recording start without a permission prompt.
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(" سجّل"); see("تكلّم الآن")
        File(a.cacheDir, "name_rec.m4a").writeBytes(ByteArray(2000) { 1 }) // the recorder writes nothing here
        click("إنهاء"); click("احفظ التسجيل"); see("حُفظ صوت الاسم ✓"); see("سارة يسمع اسمه بصوتك ✓")
        server()!!.let { assertEquals("parent", it.nameAudioBy); assertNotNull(it.nameAudio) }
        click(" احذف"); see("حُذف التسجيل.")
        assertNull(server()!!.nameAudio)
    }

    @Test fun delete() {
        open()
        // After deletion the family has no children, so the first-child prompt appears and server
        // finds no child with this id.
        tap("حذف الطفل"); see("حذف سارة؟"); tap("نعم، احذف")
        see("أضف طفلك الأول")
        assertNull(server())
    }
}
