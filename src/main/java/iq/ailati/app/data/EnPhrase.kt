/*
 * Serializable phrase record whose fields all have defaults, so decoding tolerates any absent key.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnPhrase(
    val id: Long = 0L,
    val en: String = "",
    val ar: String = "",
    val usage: String = "praise",
    val fromLevel: Int = 1,
)
