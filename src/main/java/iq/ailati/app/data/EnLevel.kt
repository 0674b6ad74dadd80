package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** مستويات الإنجليزية. */
@Serializable
data class EnLevel(
    val id: Long = 0,
    val no: Int = 1,
    val titleEn: String = "",
    val titleAr: String = "",
    val summaryAr: String? = null,
    val teacherItemAr: String? = null,
    val teacher: Media? = null,
    val unlockPercent: Int = 80,
    val bonusStars: Int = 20
)
