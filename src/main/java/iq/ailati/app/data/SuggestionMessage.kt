/*
 * Serializable suggestion message; every field has a default, so JSON lacking any key still
 * decodes.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionMessage(
    val id: Long = 0,
    val from: String = "",
    val name: String? = null,
    val message: String = "",
    val createdAt: String? = null,
)
