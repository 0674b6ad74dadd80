package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** Locally stored progress of a child on a content item. */
@Serializable
data class LocalProgress(
    val childId: Long,
    val contentId: Long,
    val firstAt: String,
    val timesOpened: Int = 0,
    val progressPct: Int = 0,
    val stars: Int = 0,
    val lastPosition: Int? = null,
    val completed: Boolean = false,
    val completedAt: String? = null,
    val dirty: Boolean = true,
)
