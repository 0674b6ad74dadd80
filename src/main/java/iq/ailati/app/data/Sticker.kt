package iq.ailati.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * `rule`: free JSON, kept as JsonElement.
 */
@Serializable
data class Sticker(
    val id: Int = 0,
    val name: String = "",
    val image: Media? = null,
    val ruleType: String = "",
    val rule: JsonElement = emptyJson,
)
