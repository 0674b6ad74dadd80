package iq.ailati.app.ui.kid

import android.webkit.JavascriptInterface

/** جسر جافاسكريبت ↔ أندرويد: يستدعيه مشغّل يوتيوب عند انتهاء الفيديو. */
class YtBridge(val onEnd: () -> Unit) {
    /**
     * Callable from page JavaScript, on a WebView thread, not main.
     */
    @JavascriptInterface
    fun ended() = onEnd()
}
