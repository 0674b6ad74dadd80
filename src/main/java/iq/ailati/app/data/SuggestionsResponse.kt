/*
 * Serializable suggestions reply with two item lists; the JSON key "public" fills others, and
 * absent keys decode as empty lists or true.
 */
package iq.ailati.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SuggestionsResponse(
    val ok: Boolean = true,
    val mine: List<SuggestionItem> = emptyList(),
    @SerialName("public") val others: List<SuggestionItem> = emptyList(),
)
