/*
 * Serializable usage totals per child, date and section; new records start at zero seconds and
 * sessions, marked dirty.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LocalUsage(
    val childId: Long,
    val date: String,
    val section: String,
    val seconds: Int = 0,
    val sessions: Int = 0,
    val dirty: Boolean = true,
)
