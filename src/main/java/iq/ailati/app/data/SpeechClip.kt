/*
 * Pairs text with its Media audio; both fields fall back to defaults when absent from decoded
 * data.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpeechClip(
    val text: String = "",
    val audio: Media = Media()
)
