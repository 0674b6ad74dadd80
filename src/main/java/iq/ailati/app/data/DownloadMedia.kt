package iq.ailati.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * ينزّل وسائط واحدة إلى القرص. يُرجع true عند النجاح (أو إن كان محفوظاً أصلاً).
 */
suspend fun Repo.downloadMedia(m: Media): Boolean = withContext(Dispatchers.IO) {
    // An empty file counts as absent, so a zero-length leftover is downloaded again.
    val dest = mediaFile(m)
    if (dest.exists() && dest.length() > 0) return@withContext true
    // Any thrown exception yields false.
    runCatching {
        // Bytes land in a .part file first; dest appears only after the checksum passes and the
        // rename succeeds.
        val tmp = File(dest.path + ".part")
        api.http.newCall(Request.Builder().url(mediaUrl(m)).build()).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching false
            resp.body!!.byteStream().use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
        }
        // تحقق السلامة بمقارنة SHA-256 مع الـ checksum
        if (m.checksum.isNotEmpty() && sha256(tmp) != m.checksum) { tmp.delete(); return@runCatching false }
        if (!tmp.renameTo(dest)) { tmp.delete(); return@runCatching false }
        // بعد اعتماد النسخة الجديدة تُحذف نسخ الإصدار القديم لهذه الوسيطة
        mediaDir().listFiles { f ->
            f.name.startsWith("${m.id}_") && f.name != dest.name && !f.name.endsWith(".part")
        }?.forEach { it.delete() }
        _mediaTick.value++
        true
    }.getOrDefault(false)
}
