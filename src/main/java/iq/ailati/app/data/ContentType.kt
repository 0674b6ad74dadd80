/*
 * Serializable content type tied to a section by sectionId, with defaults for missing fields.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContentType(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val sectionId: Int = 0,
    val renderer: String = ""
)
