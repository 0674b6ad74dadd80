/*
 * Models one suggestion as a serializable value, with its text, review status, votes, unread count
 * and ownership and visibility flags.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any missing field; for example, an absent
 * status becomes received.
 */
@Serializable
data class SuggestionItem(
    val id: Long = 0,
    val type: String = "note",
    val title: String = "",
    val details: String = "",
    val status: String = "received",
    val declineReason: String? = null,
    val votes: Int = 0,
    val isMine: Boolean = false,
    val isPublic: Boolean = false,
    val stageId: Int? = null,
    val voted: Boolean = false,
    val unread: Int = 0,
    val createdAt: String? = null
)
