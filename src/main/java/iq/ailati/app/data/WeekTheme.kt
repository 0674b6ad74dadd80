/*
 * Describes one weekly theme with its date range, optional cover, family activity and linked
 * content ids.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class WeekTheme(
    val id: Long = 0,
    val title: String = "",
    val description: String? = null,
    val cover: Media? = null,
    val startsOn: String = "",
    val endsOn: String = "",
    val familyActivity: String? = null,
    val contentIds: List<Long> = emptyList(),
)
