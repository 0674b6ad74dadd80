package iq.ailati.app.data

import android.os.Build
import iq.ailati.app.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends a descriptive User-Agent on every request.
 * Format: "Ailati/<version> (Android <release>; <model>)".
 */
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val ua = "Ailati/${BuildConfig.VERSION_NAME} " +
            "(Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        // header() replaces any User-Agent already on the request instead of adding a second one.
        val req = chain.request().newBuilder()
            .header("User-Agent", ua)
            .build()
        // Only the copied request carries the header; the caller's original request stays
        // unchanged.
        return chain.proceed(req)
    }
}
