/*
 * Holds stage details whose age bounds and daily limit stay null when omitted, while uiMode falls
 * back to "audio_only".
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StageInfo(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val minAge: Int? = null,
    val maxAge: Int? = null,
    val defaultDailyLimitMin: Int? = null,
    val uiMode: String = "audio_only"
)
