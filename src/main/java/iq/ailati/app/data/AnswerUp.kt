/*
 * Serializable answer record; optionId may be null, unlike the other three fields.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswerUp(
    val questionId: Long,
    val optionId: Long?,
    val correct: Boolean,
    val ms: Long,
)
