/*
 * Records uncaught exceptions as timestamped stack traces in a file under app storage and reads
 * back the newest ones as CrashUp records. install must run first, since it sets the file that
 * pending and clear use.
 */
package iq.ailati.app.data

import android.content.Context
import android.os.Build
import iq.ailati.app.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

private const val SEP = "\n=====AILATI-CRASH=====\n"

/** Stores crashes locally so they can be reported later. */
object CrashLog {
    private var file: File? = null
    fun install(ctx: Context) {
        file = File(ctx.filesDir, "crashes.txt")
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The earlier handler still runs afterwards, so normal crash handling continues; any
        // failure while writing the file is swallowed.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
                val f = file
                // Stop appending once the log reaches its size cap.
                if (f != null && (!f.exists() || f.length() < 200_000L))
                    f.appendText("${LocalDateTime.now().toString().take(19)}\n${sw.toString().take(12_000)}$SEP")
            }
            prev?.uncaughtException(t, e)
        }
    }
    /** Returns the last stored crashes. */
    fun pending(): List<CrashUp> {
        val f = file ?: return emptyList()
        if (!f.exists()) return emptyList()
        return runCatching {
            f.readText().split(SEP).filter { it.isNotBlank() }.takeLast(5).map {
                // Each entry's first line is its timestamp, cut to 19 characters, and the rest is
                // its stack trace; version and device come from the running build, not from the
                // time of the crash.
                CrashUp(at = it.substringBefore('\n').trim(), stack = it.substringAfter('\n').trim(),
                    appVersion = BuildConfig.VERSION_NAME,
                    device = Build.MODEL ?: "", os = Build.VERSION.RELEASE ?: "")
            }
        }.getOrDefault(emptyList())
    }
    fun clear() { runCatching { file?.delete() } }
}
