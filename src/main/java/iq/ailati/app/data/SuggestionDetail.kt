/*
 * Holds one suggestion, its messages and an ok flag as serializable data.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is missing.
 */
@Serializable
data class SuggestionDetail(
    val ok: Boolean = true,
    val suggestion: SuggestionItem = SuggestionItem(),
    val messages: List<SuggestionMessage> = emptyList()
)
