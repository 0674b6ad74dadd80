package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** إدخال مزامنة تقدّم الطفل في محتوى واحد. */
@Serializable
data class ProgressUp(
    val childId: Long,
    val contentId: Long,
    val status: String,
    val progressPct: Int = 0,
    val stars: Int = 0,
    val timesOpened: Int = 1,
    val lastPosition: Int? = null,
    val firstAt: String,
    val completedAt: String? = null,
)
