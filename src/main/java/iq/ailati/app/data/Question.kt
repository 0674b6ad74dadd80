package iq.ailati.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A question with optional prompt text, audio and image, and its answer [options].
 * `payload` holds extra data whose shape depends on [type].
 */
@Serializable
data class Question(
    val id: Long = 0,
    val type: String = "text_choice",
    val promptText: String? = null,
    val promptAudio: Media? = null,
    val promptImage: Media? = null,
    val difficulty: Int = 1,
    val skillId: Int? = null,
    val payload: JsonElement = emptyJson,
    val explanation: String? = null,
    val options: List<QOption> = emptyList(),
)
