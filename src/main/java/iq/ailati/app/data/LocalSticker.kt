/*
 * Serializable record of a sticker earned by a child, with uploaded defaulting to false.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LocalSticker(
    val childId: Long,
    val stickerId: Int,
    val earnedAt: String,
    val sourceRef: String? = null,
    val uploaded: Boolean = false,
)
