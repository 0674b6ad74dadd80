package iq.ailati.app.ui.kid.games

import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Content
import iq.ailati.app.data.Repo
import iq.ailati.app.ui.common.Loading
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Playable game bodies: the counting game and the HTML5 WebView player.
 *
 * Each routes a score back via [onWin]. Speech uses the Arabic TTS [Speaker].
 */
@Composable
private fun CountingGame(
    c: Content,
    child: Child,
    onWin: (Int) -> Unit
) {
    val emoji = c.media.emoji ?: "🍎"
    val maxTotal = 5
    var round by rememberSaveable(c.id) { mutableIntStateOf(1) }
    var misses by rememberSaveable(c.id) { mutableIntStateOf(0) }
    // locked is not saved, so it is false again after recreation. The pending delayed step belongs
    // to a scope that is cancelled when this composable leaves.
    var locked by remember(c.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // How many objects to count this round, and the choices offered for it.
    val n = remember(c.id, round) { (1..maxTotal).random() }
    // Two distinct wrong counts from 1..maxTotal are mixed with n, so there are always three
    // different choices. This needs maxTotal of at least 3.
    val options = remember(n) { ((1..maxTotal).filter { it != n }.shuffled().take(2) + n).shuffled() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // total must match the 3 used to end the game and compute the score.
        CounterMeter(round = round, total = 3)
        Spacer(Modifier.height(16.dp))
        Text(emoji.repeat(n), fontSize = 32.sp)
        Spacer(Modifier.height(32.dp))
        // The options are one horizontally scrollable row.
        val optionsScroll = rememberScrollState()
        Row(
            Modifier.fillMaxWidth().horizontalScroll(optionsScroll),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            options.forEach { o ->
                Option(o, locked = locked) {
                    // The correct count locks the options and moves on; a wrong tap
                    // counts a miss and asks for another try.
                    if (o == n) {
                        locked = true
                        Sfx.play(Sfx.S.SUCCESS)
                        scope.launch {
                            // The pause keeps the buttons disabled while the success sound plays,
                            // then either ends the game or starts the next round.
                            delay(800)
                            if (round >= 3) {
                                // The score is 3 minus all misses over the three rounds, but never
                                // below 1. For example, 0 misses give 3, 1 miss gives 2, and 4
                                // misses give 1.
                                onWin(maxOf(1, 3 - misses))
                            } else {
                                round += 1
                                locked = false
                            }
                        }
                    } else {
                        // Misses add up across every round and are never reset.
                        misses += 1
                        Sfx.play(Sfx.S.OOPS)
                        Speaker.speak(
                            "{\u062d\u064e\u0627\u0648\u0650\u0644\u0652|\u062d\u064e\u0627\u0648\u0650\u0644\u0650\u064a} \u0645\u064e\u0631\u064e\u0651\u0629\u064b \u0623\u064f\u062e\u0652\u0631\u064e\u0649."
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CounterMeter(round: Int, total: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("الهدف: $round من $total", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (i in 1..total) {
                Text(if (i <= round) "⭐" else "☆", fontSize = 20.sp)
            }
        }
    }
}

@Composable
private fun Option(n: Int, locked: Boolean, onTap: () -> Unit) {
    Button(onClick = onTap, enabled = !locked) { Text("$n", fontSize = 32.sp) }
}

/** HTML5 game played from its unzipped files in a WebView with network loads blocked. */
@Composable
private fun Html5Game(c: Content, onWin: (Int) -> Unit) {
    var entry by remember { mutableStateOf<File?>(null) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The WebView factory runs only once, so the bridge reads the latest onWin through this state
    // instead of capturing the first lambda.
    val win by rememberUpdatedState(onWin)

    LaunchedEffect(c.id) {
        entry = Repo.unzipGame(c)
        // A null from unzipGame shows Unsupported; until the call returns, Loading is shown.
        failed = entry == null
    }

    val f = entry
    if (f == null) {
        if (failed) Unsupported() else Loading()
        return
    }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                // Games can start audio without waiting for a tap.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.setSupportMultipleWindows(false)
                settings.blockNetworkLoads = true
                webViewClient = object : WebViewClient() {
                    // Navigation stays on the game's local files.
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // Returning true cancels navigation. A missing request has no scheme, so
                        // it is cancelled too.
                        return !setOf("file", "data").contains(request?.url?.scheme)
                    }

                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): WebResourceResponse? {
                        // With no request, null leaves handling to the WebView.
                        val scheme = request?.url?.scheme ?: return null
                        val allowed = setOf("file", "data")
                        // Any scheme other than file or data gets an empty response, so the load
                        // finishes with no content.
                        return if (allowed.contains(scheme)) null else WebResourceResponse(
                            "text/plain", "utf-8",
                            ByteArrayInputStream(ByteArray(0))
                        )
                    }
                }
                // JavaScript calls this bridge on a WebView background thread, so the score is
                // relaunched in the composition's scope before reaching the callback.
                addJavascriptInterface(GameBridge { s -> scope.launch { win(s) } }, "Ailati")
                // The entry is opened from a file URI, which relies on allowFileAccess being true.
                loadUrl(f.toURI().toString())
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.destroy() }
    )
}

/** JavaScript bridge through which a game reports its score. */
private class GameBridge(private val onScore: (Int) -> Unit) {
    @JavascriptInterface
    fun reportScore(score: Int) {
        onScore(score)
    }
}
