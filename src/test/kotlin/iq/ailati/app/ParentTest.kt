/*
 * Walks the parent's screens, from sign-in to account deletion, against the stub server by typing
 * into and tapping visible labels. It then asserts on Repo.prefs, Repo.me or a direct Repo.api
 * call to confirm what the screen reported. Random phone numbers keep each registration distinct
 * on the shared stub. Where a test starts signed in, family() and addChild() run before launch().
 */
package iq.ailati.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import iq.ailati.app.data.Api
import iq.ailati.app.data.Repo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The parent's side: sign in, a new family, password reset, the server address, pairing and the family home. */
class ParentTest : AppTest() {
    @Before fun server() { Repo.prefs.serverUrl = Stub.url } // for the set-up calls made before launch()
    /**
     * Nine random digits after 07 give an eleven-digit number, fresh per call.
     */
    private fun phone() = "07" + (100000000..999999999).random()
    private fun replace(label: String, v: String) {
        // Takes the first editable field whose text contains the label and replaces all of its
        // content, which clears a wrong value typed earlier.
        ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(v); ui.waitForIdle()
    }
    /** [tap] for the family home's rows below the fold. */
    private fun stap(t: String) = ssee(t).also { tap(t) }
    private fun ssee(t: String) {
        ui.waitForIdle()
        // The first scrollable node is scrolled to the row. runCatching lets a screen without one,
        // or a failed scroll, fall through to see, which fails if the row is absent.
        runCatching { ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(t, substring = true)) }
        see(t)
    }
    private fun until(ms: Long = 15_000, ok: () -> Boolean) = ui.waitUntil(ms) { ok() }
    private fun addChild(name: String = "علي") = runBlocking {
        // Saves the returned session so Repo sees the child, and returns the first child listed.
        Repo.api.addChildren(listOf(Api.NewChild(name, "", "boy", 2020, "avatar_02"))).also { Repo.saveSession(it) }.children.first()
    }

    @Test fun signInAndOut() {
        val p = phone()
        runBlocking { Repo.api.register(p, "$p@example.com", "secret12") }
        launch()
        tap("دخول"); see("املأ كل الحقول.")
        type("رقم الهاتف أو البريد", "$p@example.com"); type("كلمة السر", "wrong12")
        tap("دخول"); see("البريد أو كلمة السر غير صحيحة.")
        replace("كلمة السر", "secret12"); tap("دخول"); see("أضف طفلك الأول")
        assertEquals("parent", Repo.prefs.role)
        stap("تسجيل الخروج"); see("إنشاء عائلة جديدة")
        assertEquals(null, Repo.prefs.token)
    }

    @Test fun createFamilyWithInvite() {
        val inviter = family(); addChild()
        val invTok = Repo.prefs.token
        // Clearing the session after the inviting family's set-up makes the launched app start
        // signed out.
        Repo.prefs.clearSession()
        launch()
        tap("إنشاء عائلة جديدة")
        val p = phone()
        type("رقم الهاتف", p); type("البريد الإلكتروني", "$p@example.com"); type("كلمة السر", "secret12")
        replace("رمز الدعوة (اختياري)", inviter.family.inviteCode!!)
        tap("إنشاء الحساب"); see("أضف طفلك الأول")
        // Sign-up swapped in a new session, so the stored token is no longer the inviter's.
        assertTrue(Repo.prefs.token != invTok)
        Repo.prefs.token = invTok // the inviting family's children got the invite stars
        assertTrue(runBlocking { Repo.api.me() }.children.first().bonusStars > 0)
    }

    @Test fun forgotAndResetPassword() {
        val p = phone()
        runBlocking { Repo.api.register(p, "$p@example.com", "secret12") }
        launch()
        tap("نسيت كلمة السر؟"); type("البريد الإلكتروني", "$p@example.com"); tap("أرسل رمز الاستعادة")
        type("كلمة السر الجديدة", "newpass1"); tap("تغيير كلمة السر"); see("تغيّرت كلمة السر. ادخل بها الآن.")
        type("كلمة السر", "newpass1"); tap("دخول"); see("أضف طفلك الأول")
    }

    @Test fun serverAddress() {
        launch()
        // Three addresses are tried in turn. Local port 1 gives the unreachable message, a
        // malformed address is refused as invalid, and the stub's address without its scheme
        // connects.
        tap("عنوان الخادم"); replace("عنوان الخادم", "127.0.0.1:1"); tap("فحص وحفظ"); see("تعذّر الوصول للخادم")
        replace("عنوان الخادم", "ht tp://x y"); tap("فحص وحفظ"); see("اكتب عنوان خادم صالحاً.")
        replace("عنوان الخادم", Stub.url.removePrefix("http://")); tap("فحص وحفظ"); see("تم الاتصال بنجاح ✓")
    }

    @Test fun pairChildPhone() {
        family(); addChild()
        launch()
        stap("ربط هاتف الطفل"); see("صالح لمدة")
        // The pairing code is read off the screen as the first text made entirely of six digits.
        val code = texts().first { Regex("\\d{6}").matches(it) }
        ui.onNodeWithContentDescription("رجوع").performClick(); ui.waitForIdle()
        // Signing out and taking the child's-phone path pairs this same device with that code.
        stap("تسجيل الخروج"); tap("هذا هاتف طفلي"); type("رمز الربط", code); tap("ربط هذا الهاتف")
        see("بيت علي", 30_000)
        assertEquals("child", Repo.prefs.role)
    }

    @Test fun familyHomeChildrenParentsDevices() {
        family()
        launch()
        tap("إضافة طفل"); type("اسم الطفل", "سارة"); tap("حفظ الطفل"); see("اختر ولد أو بنت")
        tap("بنت"); tap("حفظ الطفل"); see("دخول عالم الطفل")
        val kid = Repo.me.value!!.children.single()
        assertEquals("سارة" to "girl", kid.nickname to kid.gender)
        stap("أخرج الطفل"); see("أُرسل أمر الخروج إلى هاتف سارة.")
        stap("إضافة ولي أمر"); type("اسم ولي الأمر", "أم سارة"); type("رقم الهاتف", phone())
        type("البريد الإلكتروني", "mum${(1000..9999).random()}@example.com"); type("كلمة السر", "secret12")
        tap("حفظ ولي الأمر"); gone("حفظ ولي الأمر"); ssee("أم سارة")
        // Pairs a second device through the API alone, so the devices list shows both this phone
        // and the child's.
        runBlocking { Repo.api.pair(Repo.api.pairingCode(kid.id).code) } // the child's phone
        stap("عرض الأجهزة"); ssee("هذا الهاتف"); ssee("هاتف سارة")
        stap("إلغاء الربط"); see("أُلغي ربط الجهاز.")
        assertEquals(1, runBlocking { Repo.api.devices() }.devices.size)
    }

    @Test fun deleteAccount() {
        family()
        launch()
        stap("حذف الحساب"); type("كلمة السر", "wrong12"); tap("حذف نهائياً"); see("كلمة السر غير صحيحة.")
        // Once the account is deleted, the app is back on the sign-in screen with its
        // forgotten-password link, and the token is cleared.
        replace("كلمة السر", "secret12"); tap("حذف نهائياً"); see("نسيت كلمة السر؟")
        assertEquals(null, Repo.prefs.token)
    }

    @Test fun enterChildMode() {
        family(); addChild()
        launch()
        // without a family PIN the PIN screen opens first, and the family home tells why
        stap("دخول عالم الطفل"); see("اختر رمزاً من ٤ إلى ٦ أرقام")
        ui.onNodeWithContentDescription("رجوع").performClick(); see("اضبط رمز ولي الأمر أولاً، فبه يخرج الطفل من عالمه.")
        // Sets the PIN through the API and saves the session so Repo sees it; entering child mode
        // then goes through.
        runBlocking { Repo.saveSession(Repo.api.setPin("1234")) }
        // Waits up to 15 s for the child-mode flag before checking the child's home.
        stap("دخول عالم الطفل"); until { Repo.prefs.childModeActive }
        see("بيت علي")
    }
}
