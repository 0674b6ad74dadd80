/*
 * Serializable skill row with nullable colorHex; defaults make every field optional when decoding.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable data class SkillRow(
    val id: Int = 0,
    val name: String = "",
    val colorHex: String? = null,
    val n: Int = 0
)
