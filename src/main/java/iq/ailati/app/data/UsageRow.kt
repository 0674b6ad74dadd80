/*
 * Per-section usage record for one date; the defaults let rows with missing keys still decode.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UsageRow(
    val usageDate: String = "",
    val section: String = "",
    val sectionName: String = "",
    val secondsUsed: Int = 0,
    val minutes: Int = 0
)
