package iq.ailati.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import iq.ailati.app.data.En
import iq.ailati.app.data.MeResponse
import iq.ailati.app.data.Repo
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stubs/ server: the address given as -Dailati.server, else one python3 stubs/server.py started for this JVM. */
object Stub {
    val url: String
        get() = synchronized(System::class.java) {
            System.getProperty("ailati.server") ?: start().also { System.setProperty("ailati.server", it) }
        }

    private fun start(): String {
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
            .directory(File(System.getProperty("user.dir"))).redirectError(File("target").also { it.mkdirs() }.resolve("stubs.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val line = p.inputStream.bufferedReader().readLine() ?: error("stubs/server.py did not start")
        return "http://" + line.substringAfter("listening ").trim()
    }
}

/** Starts the app as Android does (AilatiApp, then MainActivity) against the stubs/ server, and walks its screens by text. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null

    /** [before] runs after the server address is set and before MainActivity starts. */
    fun launch(before: () -> Unit = {}) {
        Repo.prefs.serverUrl = Stub.url
        before()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() { scenario?.close() }

    /** Each test is a new process, but Kotlin objects outlive it here: free the locks that a dropped coroutine of the last test held. */
    @Before fun freeLocks() {
        mapOf(Repo::class.java to listOf("ioLock", "voiceLock", "offlineLock"), En::class.java to listOf("lock")).forEach { (c, names) ->
            names.forEach { (c.getDeclaredField(it).apply { isAccessible = true }.get(null) as Mutex).run { if (isLocked) unlock() } }
        }
    }

    fun all(text: String) = ui.onAllNodesWithText(text, substring = true, useUnmergedTree = true)

    /** Waits until [text] is shown. */
    fun see(text: String, ms: Long = 15_000) {
        runCatching { ui.waitUntil(ms) { all(text).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError("'$text' not shown; the screen shows: ${texts()}") }
    }

    fun gone(text: String, ms: Long = 15_000) = ui.waitUntil(ms) { all(text).fetchSemanticsNodes().isEmpty() }

    /** Taps the first node showing [text] (or its clickable parent). */
    fun tap(text: String) {
        see(text)
        ui.onAllNodesWithText(text, substring = true)[0].also { runCatching { it.performScrollTo() } }.performClick()
        ui.waitForIdle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String): SemanticsNodeInteraction {
        see(label)
        return ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
            .also { runCatching { it.performScrollTo() } }.apply { performTextInput(value) }
    }

    /** Every text on screen, for messages and the start. */
    fun texts(): List<String> = ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
        buildList {
            fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }; n.children.forEach(::walk) }
            walk(root)
        }
    }

    /** A new family on the server, signed in on this device as its parent. */
    fun family(password: String = "secret12", phone: String = "07" + (100000000..999999999).random()): MeResponse = runBlocking {
        Repo.api.register(phone, "$phone@example.com", password).also { Repo.saveSession(it) }
    }
}
