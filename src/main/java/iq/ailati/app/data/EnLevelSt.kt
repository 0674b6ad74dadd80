/*
 * Serializable record of a child's level progress; every field has a default, completedAt stays
 * null and dirty starts true.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnLevelSt(
    val childId: Long = 0L,
    val levelId: Long = 0L,
    val startedAt: String = "",
    val completedAt: String? = null,
    val dirty: Boolean = true,
)
