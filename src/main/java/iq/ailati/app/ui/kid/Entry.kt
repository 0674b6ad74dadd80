package iq.ailati.app.ui.kid

import androidx.compose.ui.graphics.vector.ImageVector
import iq.ailati.app.data.Media

/**
 * بطاقة مدخل: المفتاح، العنوان، صورة مصغّرة أو رمز بديل،
 * حالة الإنجاز والقفل، ومسار الانتقال.
 */
class Entry(
    val key: String,
    val title: String,
    val thumb: Media?,
    val done: Boolean,
    val locked: Boolean,
    val route: String,
    /** رمز بديل حين لا توجد صورة. */
    val placeholder: ImageVector? = null,
)
