/*
 * Serializable pairing code with its expiry in seconds and a QR payload; any field missing when
 * decoding takes its default.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PairingCode(
    val ok: Boolean = true,
    val code: String = "",
    val expiresInSec: Int = 600,
    val qrPayload: String = ""
)
