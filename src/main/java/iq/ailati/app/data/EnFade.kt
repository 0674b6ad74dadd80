/*
 * Serializable record of levelId, age and stage, which default to 0, empty and "A" when absent.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnFade(
    val levelId: Long = 0L,
    val age: String = "",
    val stage: String = "A"
)
