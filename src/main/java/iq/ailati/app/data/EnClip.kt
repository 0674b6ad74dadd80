/*
 * Serializable pair of a string and a Media; fields missing from input decode to their defaults.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnClip(
    val h: String = "",
    val m: Media = Media()
)
