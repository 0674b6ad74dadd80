/*
 * Tests the app's shell below the screens: start-up version check, SyncWorker's upload and catalog
 * fill, an upload racing new local changes, push token registration, crash logging and child-mode
 * remote commands. Most tests point Repo.prefs.serverUrl either at the shared stub or at a private
 * stubs/server.py started by stub(). A private stub's stderr log shows which requests arrived.
 * procs holds those processes so stopStubs ends them after each test. until() idles the
 * Robolectric main looper between checks, optionally advancing its virtual clock, so work posted
 * to the main thread can run.
 */
package iq.ailati.app

import android.os.Build
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SerialExecutorImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import iq.ailati.app.data.Api
import iq.ailati.app.data.ApiException
import iq.ailati.app.data.AttemptUp
import iq.ailati.app.data.CrashLog
import iq.ailati.app.data.Prefs
import iq.ailati.app.data.Repo
import iq.ailati.app.data.SyncWorker
import iq.ailati.app.push.Push
import iq.ailati.app.push.PushService
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The shell: start, sync, push registration, crash log, remote commands. */
class ShellTest : AppTest() {
    private val procs = mutableListOf<Process>()
    @After fun stopStubs() = procs.forEach { it.destroy() }

    /** Another stubs/server.py with [args], for this test only: its address and its request log. */
    private fun stub(vararg args: String): Pair<String, File> {
        val log = File.createTempFile("stub", ".log").apply { deleteOnExit() }
        // Port 0 lets the server choose its port. Its first stdout line is read for the address
        // after "listening ", and reading blocks until that line comes.
        val p = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "0") + args).redirectError(log).start().also { procs += it }
        return "http://" + p.inputStream.bufferedReader().readLine().substringAfter("listening ").trim() to log
    }

    /** Runs the main looper (virtual time [step] a turn, none by default) until [ok], within 30 s. */
    private fun until(step: Long = 0, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            // On timeout the failure message carries the screen's texts, or null if they cannot be
            // read.
            check(System.currentTimeMillis() < end) { "timed out; the screen shows: ${runCatching { texts() }.getOrNull()}" }
            // A zero step runs only work already due. A larger step also advances the clock so
            // delayed posts fire, while the real sleep lets other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); Thread.sleep(20)
        }
    }

    private fun kid(): Long = runBlocking {
        Repo.api.addChildren(listOf(Api.NewChild("سلمى", "سلمى علي", "girl", 2020, "avatar_01"))).also { Repo.saveSession(it) }.children.last().id
    }

    /**
     * Runs the call and returns its failure as an ApiException; a call that succeeds, or fails
     * otherwise, makes the cast throw.
     */
    private fun fails(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test fun startAndUpdateRequired() {
        launch()
        see("إنشاء عائلة جديدة")
        // The first scenario is closed so the next launch starts afresh against a stub started
        // with --min-version 99.
        scenario!!.close()
        val (old, _) = stub("--min-version", "99")
        launch { Repo.prefs.serverUrl = old }
        see("يلزم تحديث التطبيق")
    }

    @Test fun syncUploadsQueueAndFillsCatalog() {
        Repo.prefs.serverUrl = Stub.url; family(); val kid = kid()
        runBlocking {
            Repo.markOpened(kid, 101); Repo.markCompleted(kid, 101)
            // The 3 and 4 passed here give the report's 75 percent average checked below.
            Repo.recordAttempt(AttemptUp(kid, 1, Repo.newAttemptUuid(), 3, 4, startedAt = Repo.nowIso(), finishedAt = Repo.nowIso()), null)
            // 120 seconds of usage shows up as the 2 total minutes checked below.
            Repo.addUsage(kid, "stories", 120, true)
        }
        // SyncWorker's own work as WorkManager runs it (in Robolectric WorkManager outlives each test's app and never sees a validated network)
        val now = Executor { it.run() }
        // Both executors run each task at once on the calling thread, so doWork completes inside
        // runBlocking.
        val tasks = object : TaskExecutor { override fun getMainThreadExecutor() = now; override fun getSerialTaskExecutor() = SerialExecutorImpl(now) }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, now, tasks,
            WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> TODO() }, { _, _, _ -> TODO() })
        assertEquals(ListenableWorker.Result.success(), runBlocking { SyncWorker(Repo.appContext, params).doWork() })
        assertTrue(Repo.catalog.value.contents.isNotEmpty())
        val r = runBlocking { Repo.api.report(kid) }
        assertEquals(listOf(101L), r.completed.map { it.id })
        assertEquals(1 to 75, r.quizzes.attempts to r.quizzes.avgPct)
        assertEquals(2, r.totalMinutes)
        // After success, the local queue holds no attempts and no progress entry is still marked
        // dirty.
        assertTrue(Repo.local.value.attempts.isEmpty() && Repo.local.value.progress.values.none { it.dirty })
    }

    @Test fun uploadKeepsWhatCameDuringIt() {
        Repo.prefs.serverUrl = Stub.url; family(); val kid = kid()
        runBlocking { Repo.markCompleted(kid, 101) }
        // a server that holds the upload while the bubbles game (109) is completed and two minutes of stories are used on the phone
        var ok = false
        // A raw ServerSocket on a free port plays the server, so the reply is written only after
        // new local changes are made.
        val head = ServerSocket(0).use { srv ->
            Repo.prefs.serverUrl = "http://127.0.0.1:${srv.localPort}"
            val up = thread { ok = runBlocking { Repo.uploadPending() } }
            srv.accept().use { s ->
                val r = s.getInputStream().bufferedReader()
                // Reads header lines up to the blank line, then as many body characters as
                // Content-Length gives, so the request is consumed before the reply.
                val head = generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                val body = CharArray(head.first { it.startsWith("Content-Length:", true) }.substringAfter(':').trim().toInt())
                var n = 0
                while (n < body.size) n += r.read(body, n, body.size - n)
                // These changes land after the upload was sent and before its reply, so they must
                // stay pending.
                runBlocking { Repo.markCompleted(kid, 109); Repo.addUsage(kid, "stories", 120, true) }
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 11\r\nConnection: close\r\n\r\n{\"ok\":true}".toByteArray())
                up.join(30_000)
                head
            }
        }
        assertTrue(ok)
        // The request head must carry the app's User-Agent, built from its version, the Android
        // release and the device model.
        assertTrue("User-Agent: Ailati/1.0.0-beta13 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})" in head)
        // only what was sent is marked sent: the completion and the usage go with the next upload
        Repo.prefs.serverUrl = Stub.url
        assertTrue(runBlocking { Repo.uploadPending() })
        // The stub never saw the first upload, so its report holds only what the second one sent:
        // game 109 and two minutes.
        assertEquals(listOf(109L) to 2, runBlocking { Repo.api.report(kid) }.let { r -> r.completed.map { it.id } to r.totalMinutes })
    }

    @Test fun pushRegistersToken() {
        val (url, log) = stub()
        Repo.prefs.serverUrl = url
        val svc = Robolectric.setupService(PushService::class.java)
        svc.onNewToken("early") // not signed in: nothing is sent
        family(); Push.refresh() // no Firebase here (saveSession calls it too): it fails quietly
        // The twenty looper turns give any stray registration time to reach the log before the
        // test asserts that none did.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        assertFalse(log.readText().contains("device/fcm"))
        svc.onNewToken("fcm-1")
        // A new token while signed in reaches the device/fcm endpoint, seen as a 200 line in the
        // stub's log.
        until { log.readText().contains("\"POST /api/index.php/device/fcm HTTP/1.1\" 200") }
    }

    @Test fun crashLogIsUploaded() {
        Repo.prefs.serverUrl = Stub.url; family()
        val sys = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        // This test handler records whatever CrashLog passes on, so the chained call can be
        // checked without the process dying.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        val boom = IllegalStateException("boom-42")
        try {
            CrashLog.install(Repo.appContext)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        } finally { Thread.setDefaultUncaughtExceptionHandler(sys) }
        assertSame(boom, passedOn)
        assertTrue(CrashLog.pending().single().stack.contains("boom-42"))
        Repo.prefs.serverUrl = "127.0.0.1:9" // offline: the crash stays queued
        assertFalse(runBlocking { Repo.uploadPending() })
        assertEquals(1, CrashLog.pending().size)
        Repo.prefs.serverUrl = Stub.url
        assertTrue(runBlocking { Repo.uploadPending() })
        assertTrue(CrashLog.pending().isEmpty())
    }

    @Test fun childModeObeysRemoteCommands() {
        val (url, log) = stub()
        var kid = 0L; var other = ""; val phone = "07" + (100000000..999999999).random()
        launch {
            Repo.prefs.serverUrl = url; Repo.prefs.pollSeconds = 10
            family(phone = phone); kid = kid()
            // the other parent's phone sends the commands
            val email = "p${System.nanoTime()}@example.com"
            other = runBlocking { Repo.api.addParent("الأب", "father", "", email, "secret12"); Repo.api.login(email, "secret12").token!! }
        }
        // Counts successful command fetches in the private stub's log, to tell when the phone has
        // polled.
        fun fetches() = log.readLines().count { "\"GET /api/index.php/commands HTTP/1.1\" 200" in it }
        fun post(path: String, body: String) = OkHttpClient().newCall(Request.Builder().url("${url}/api/index.php/$path").header("Authorization", "Bearer $other")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { assertTrue(it.isSuccessful) }
        fun send(type: String) {
            // enterChildMode acks what is pending: the command goes after its fetch
            val n = fetches()
            scenario!!.onActivity { it.enterChildMode(listOf(kid)) }
            until { fetches() > n }
            post("children/$kid/command", """{"type":"$type"}""")
        }
        see("إعدادات الطفل")
        send("exit_child_mode")
        // Half a second of virtual time per turn lets a later poll pick up the command.
        until(500) { !Repo.prefs.childModeActive }
        see("إعدادات الطفل")
        send("logout")
        until(500) { Repo.prefs.token == null }
        see("إنشاء عائلة جديدة")
        // the other parent takes this phone off the family: the next poll's 401 signs it out; signed in again, it obeys again
        fun signIn() = runBlocking { Repo.api.login(phone, "secret12").also { Repo.saveSession(it) }.device.id }
        val dev = signIn()
        scenario!!.onActivity { it.enterChildMode(listOf(kid)) }
        post("family/devices/$dev/revoke", "{}")
        until(500) { Repo.prefs.token == null }
        signIn(); send("exit_child_mode")
        until(500) { !Repo.prefs.childModeActive }
    }

    @Test fun serverAddressAndErrors() {
        assertEquals("http://10.0.2.2:8099/api/index.php/", Prefs.normalizeServer(" 10.0.2.2:8099/ "))
        assertEquals("https://a.iq/api/v2/", Prefs.normalizeServer("https://a.iq/api/v2"))
        assertEquals("https://server.example/api/index.php/", Prefs.normalizeServer(" "))
        Repo.prefs.serverUrl = Stub.url
        val bad = fails { Repo.api.login("nobody${System.nanoTime()}@example.com", "wrong1") }
        assertEquals(Triple(401, "bad_login", "البريد أو كلمة السر غير صحيحة."), Triple(bad.status, bad.code, bad.message))
        Repo.prefs.serverUrl = Stub.url.trimEnd('/') + "/site/privacy.php?/api/" // an HTML page where JSON was due
        // Such a non-JSON reply surfaces as code blocked.
        assertEquals("blocked", fails { Repo.api.config() }.code)
        Repo.prefs.serverUrl = "127.0.0.1:9"
        // An unreachable address fails with status 0 and code offline instead of an HTTP status.
        assertEquals(0 to "offline", fails { Repo.api.config() }.let { it.status to it.code })
    }
}
