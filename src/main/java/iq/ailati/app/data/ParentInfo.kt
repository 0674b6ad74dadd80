/*
 * Serializable parent record with id, name, relation and two flags; any field missing when
 * decoding takes its default.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ParentInfo(
    val id: Long = 0,
    val displayName: String = "",
    val relation: String = "guardian",
    val isMe: Boolean = false,
    val isOwner: Boolean = false
)
