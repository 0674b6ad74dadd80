/*
 * Serializable completed entry whose missing fields fall back to defaults, with completedAt left
 * null.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CompletedRow(
    val id: Long = 0,
    val title: String = "",
    val type: String = "",
    val completedAt: String? = null,
)
