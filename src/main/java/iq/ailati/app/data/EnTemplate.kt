/*
 * Serializable template of a key, a stage (default "A") and a list of EnPart.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnTemplate(
    val key: String = "",
    val stage: String = "A",
    val parts: List<EnPart> = emptyList(),
)
