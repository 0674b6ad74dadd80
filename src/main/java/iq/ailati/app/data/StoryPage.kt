/*
 * Serializable story page; each field has a default, so absent keys still decode.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoryPage(
    val no: Int = 0,
    val image: Media? = null,
    val text: String? = null,
    val sentences: List<Sentence> = emptyList()
)
