package iq.ailati.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * يمسح بيانات الحساب على الجهاز: الملفات المحلّية، المفاتيح المحفوظة،
 * والملفات المنزَّلة (media وgames).
 */
suspend fun Repo.deleteAccountData(): Boolean = withContext(Dispatchers.IO) {
    // الملفات المحلّية
    listOf("me.json", "catalog.json", "local.json").forEach { file(it).delete() }
    // المفاتيح المحفوظة
    En.clear()
    // الملفات المنزَّلة
    File(appContext.filesDir, "media").deleteRecursively()
    // ملفات الألعاب
    File(appContext.filesDir, "games").deleteRecursively()
}
