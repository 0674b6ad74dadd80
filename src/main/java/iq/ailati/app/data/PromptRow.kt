/*
 * Serializable prompt record whose text and title default to empty when absent from input.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromptRow(
    val promptText: String = "",
    val title: String = ""
)
