/*
 * Serializable sentence record; audio and durationMs default to null, other fields to zero or
 * empty.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Sentence(
    val seq: Int = 0,
    val text: String = "",
    val audio: Media? = null,
    val durationMs: Long? = null,
)
