/*
 * Serializable family record whose defaults let decoding succeed when any field is absent.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FamilyInfo(
    val id: Long = 0,
    val publicId: String = "",
    val name: String? = null,
    val pinSet: Boolean = false,
    val pinHash: String? = null,
    val inviteCode: String? = null,
)
