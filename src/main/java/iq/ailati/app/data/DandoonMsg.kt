/*
 * Serializable message with text, optional audio and animation, optionally tied to a stage; every
 * field has a default.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DandoonMsg(
    val id: Int = 0,
    val key: String = "",
    val context: String = "",
    val stageId: Int? = null,
    val text: String = "",
    val audio: Media? = null,
    val animation: String? = null
)
