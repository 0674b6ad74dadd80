package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Per-child stats for an English word.
 */
@Serializable
data class EnWordSt(
    val childId: Long = 0L,
    val wordId: Long = 0L,
    val attempts: Int = 0,
    val correct: Int = 0,
    val gamesMask: Int = 0,
    val daysCorrect: Int = 0,
    val lastCorrectOn: String? = null,
    val firstTryOk: Boolean = false,
    val masteredAt: String? = null,
    val srsBox: Int = 0,
    val nextReviewAt: String? = null,
    val dirty: Boolean = true,
)
