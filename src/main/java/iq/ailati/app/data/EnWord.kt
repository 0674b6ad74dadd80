package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** English words + sentences. */
@Serializable
data class EnWord(
    val id: Long = 0,
    val stationId: Long = 0,
    val en: String = "",
    val ar: String = "",
    val kind: String = "noun",
    val introAr: String? = null,
    val sentence: String = "",
    val anchorAr: String? = null,
    val anchorEn: String? = null,
    val image: Media? = null,
    val anchorImage: Media? = null,
)
