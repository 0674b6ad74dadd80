package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * One row per device, with its role, the child/parent it belongs to
 * and when it was last seen. [isMe] marks the current device.
 */
@Serializable
data class DeviceRow(
    val id: Long = 0,
    val role: String = "",
    val label: String? = null,
    val childId: Long? = null,
    val childName: String? = null,
    val parentName: String? = null,
    val appVersion: String? = null,
    val lastSeenAt: String? = null,
    val isMe: Boolean = false,
)
