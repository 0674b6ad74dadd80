/*
 * Serializable report of one level: word counts, newly mastered word pairs, and an optional
 * accuracy.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; accuracy stays null unless
 * present.
 */
@Serializable
data class EnReport(
    val levelNo: Int = 1,
    val levelEn: String = "",
    val levelAr: String = "",
    val wordsSeen: Int = 0,
    val mastered: Int = 0,
    val newMastered: List<EnWordPair> = emptyList(),
    val accuracy: Int? = null,
    val totalWords: Int = 0
)
