/*
 * Serializable station record linked to a level by levelId; the defaults let input omit any field.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnStation(
    val id: Long = 0,
    val levelId: Long = 0,
    val titleAr: String = "",
    val titleEn: String = "",
    val emoji: String? = null,
    val introAr: String? = null,
    val cover: Media? = null,
)
