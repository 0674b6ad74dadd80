/*
 * Serializable story of pages; an absent pages field decodes as an empty list.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoryData(
    val pages: List<StoryPage> = emptyList()
)
