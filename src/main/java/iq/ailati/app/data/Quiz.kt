/*
 * Describes one quiz, with its timing, reward, stages and questions, as a data record that kotlinx
 * serialization can encode and decode.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys and falls back to a shuffled
 * practice quiz with no questions.
 */
@Serializable
data class Quiz(
    val id: Long = 0,
    val title: String = "",
    val kind: String = "practice",
    val contentId: Long? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val shuffle: Boolean = true,
    val rewardStickerId: Int? = null,
    val stages: List<Int> = emptyList(),
    val questions: List<Question> = emptyList(),
)
