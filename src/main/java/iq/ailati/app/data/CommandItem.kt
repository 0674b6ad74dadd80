/*
 * Serializable command record; fields missing from the JSON fall back to zero, empty or null.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CommandItem(
    val id: Long = 0,
    val childId: Long = 0,
    val type: String = "",
    val payload: JsonElement? = null,
    val createdAt: String? = null,
)
