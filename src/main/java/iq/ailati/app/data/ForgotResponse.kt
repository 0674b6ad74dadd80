/*
 * Serializable reply; missing ok and sent keys decode as true.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ForgotResponse(
    val ok: Boolean = true,
    val sent: Boolean = true,
    val debugCode: String? = null,
)
