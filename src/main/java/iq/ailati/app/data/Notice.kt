/*
 * Serializable notice record; decoded with appJson, createdAt comes from created_at.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val createdAt: String = "",
    val read: Boolean = false,
)
