/*
 * Serializable sticker record whose defaults let decoding succeed when fields are missing.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StickerRow(
    val id: Int = 0,
    val name: String = "",
    val earnedAt: String? = null
)
