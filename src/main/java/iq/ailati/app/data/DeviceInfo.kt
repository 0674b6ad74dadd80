/*
 * Serializable device record whose role defaults to "parent" and whose childId may be null.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: Long = 0,
    val role: String = "parent",
    val childId: Long? = null
)
