package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Invite text and stars.
 *
 * @param text invite message
 * @param stars stars for the invite (defaults to 5)
 */
@Serializable
data class InviteInfo(
    val text: String = "",
    val stars: Int = 5,
)
