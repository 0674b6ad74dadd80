package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * A scheduled block of a given kind.
 *
 * start/end are "HH:mm" strings; daysMask is a 7-bit bitmask of the days the block applies to.
 */
@Serializable
data class Schedule(
    val id: Long = 0,
    val kind: String = "sleep",
    val label: String? = null,
    val daysMask: Int = 0b1111111,
    val start: String = "20:00",
    val end: String = "07:00",
    val messageKey: String? = null,
    val active: Boolean = true
)
