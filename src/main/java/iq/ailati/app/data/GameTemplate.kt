package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * A game template entry, identified by [id] and [code]. [minAppVersion] is optional.
 */
@Serializable
data class GameTemplate(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val minAppVersion: String? = null,
)
