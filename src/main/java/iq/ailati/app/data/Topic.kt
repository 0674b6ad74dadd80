package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes.
 */
@Serializable
data class Topic(val id: Int = 0, val name: String = "")
