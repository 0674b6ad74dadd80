/*
 * Serializable quiz stat; missing fields decode as zero attempts and null avgPct.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QuizStat(
    val attempts: Int = 0,
    val avgPct: Int? = null,
)
