package iq.ailati.app.ui.kid.games

import android.webkit.JavascriptInterface

/**
 * جسر يستقبل النتيجة من داخل ملعب اللعبة النقية (iframe/WebView).
 */
internal class GameBridge(val done: (Int) -> Unit) {
    /**
     * JavaScript may send any count; clamping turns 0 into 1 and 7 into 3.
     */
    @JavascriptInterface
    fun complete(stars: Int) = done(stars.coerceIn(1, 3))
}
