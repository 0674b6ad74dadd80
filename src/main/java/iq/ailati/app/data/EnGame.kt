/*
 * Holds one game record decoded from JSON, with its config kept as a raw JSON tree.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so JSON missing any of these keys still decodes.
 */
@Serializable
data class EnGame(
    val id: Long = 0,
    val template: String = "",
    val stationId: Long? = null,
    val levelId: Long? = null,
    val titleAr: String = "",
    val config: JsonElement? = null,
)
