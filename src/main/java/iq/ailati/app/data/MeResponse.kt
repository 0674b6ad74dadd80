/*
 * Holds a decoded session reply with token, role, device, family and linked children and parents.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a field still decodes, and absent ok counts as
 * true.
 */
@Serializable
data class MeResponse(
    val ok: Boolean = true,
    val serverTime: String? = null,
    val token: String? = null,
    val role: String? = null,
    val device: DeviceInfo = DeviceInfo(),
    val family: FamilyInfo = FamilyInfo(),
    val children: List<Child> = emptyList(),
    val parents: List<ParentInfo> = emptyList(),
)
