/*
 * Serializable record of one child's progress on one word, holding counters, flags and three
 * nullable strings.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnWordUp(
    val childId: Long, val wordId: Long, val attempts: Int, val correct: Int,
    val gamesMask: Int, val daysCorrect: Int, val lastCorrectOn: String?,
    val firstTryOk: Boolean, val masteredAt: String?, val srsBox: Int, val nextReviewAt: String?
)
