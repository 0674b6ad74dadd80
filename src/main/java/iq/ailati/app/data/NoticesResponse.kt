package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as zero unread and an empty list.
 */
@Serializable
data class NoticesResponse(
    val unread: Int = 0,
    val notifications: List<Notice> = emptyList(),
)
