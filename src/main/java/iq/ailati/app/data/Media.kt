/*
 * Serializable media record in which every field has a default, so a missing JSON key still
 * decodes.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Media(
    val id: Long = 0,
    val url: String = "",
    val kind: String = "",
    val size: Long = 0,
    val checksum: String = "",
    val durationMs: Long? = null,
)
