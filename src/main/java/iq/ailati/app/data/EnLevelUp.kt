/*
 * Serializable child level record without defaults or dirty flag, so every field, including
 * nullable completedAt, must be supplied.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnLevelUp(
    val childId: Long,
    val levelId: Long,
    val startedAt: String,
    val completedAt: String?,
)
