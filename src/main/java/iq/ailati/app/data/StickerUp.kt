package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** عنصر لرفع sticker */
@Serializable
data class StickerUp(
    val childId: Long,
    val stickerId: Int,
    val earnedAt: String,
    val sourceRef: String? = null
)
