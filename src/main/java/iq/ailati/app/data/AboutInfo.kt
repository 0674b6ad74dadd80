/*
 * Serializable contact and text record; every field defaults to an empty string.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AboutInfo(
    val owner: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val email: String = "",
    val text: String = "",
)
