/*
 * Usage for one child, date and section; with no defaults, every field must be present when
 * decoding.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UsageUp(
    val childId: Long,
    val date: String,
    val section: String,
    val seconds: Int,
    val sessions: Int
)
