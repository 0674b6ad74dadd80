/*
 * Serializable response carrying a success flag and a list of device rows.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, true and an empty list.
 */
@Serializable
data class DevicesResponse(
    val ok: Boolean = true,
    val devices: List<DeviceRow> = emptyList()
)
