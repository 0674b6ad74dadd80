package iq.ailati.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Serialized game payload. Every field is optional; [pkg] is read from and written to the
 * `package` key.
 */
@Serializable
data class GameData(
    val template: String? = null,
    val levels: Int = 1,
    val config: JsonElement = emptyJson,
    @SerialName("package") val pkg: Media? = null,
    val media: Map<String, Media> = emptyMap(),
)
