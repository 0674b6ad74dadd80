/*
 * Serializable answer option holding optional text, image and audio; it decodes as incorrect
 * unless marked.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QOption(
    val id: Long = 0,
    val text: String? = null,
    val image: Media? = null,
    val audio: Media? = null,
    val correct: Boolean = false
)
