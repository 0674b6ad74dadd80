package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** One finished quiz attempt; clientUuid keeps a resend from counting twice. */
@Serializable
data class AttemptUp(
    val childId: Long,
    val quizId: Long,
    val clientUuid: String,
    val score: Int,
    val total: Int,
    val answers: List<AnswerUp> = emptyList(),
    val startedAt: String,
    val finishedAt: String,
)
