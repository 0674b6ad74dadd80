/*
 * Serializable skill record; every field has a default, so decoding tolerates missing keys.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Skill(val id: Int = 0, val code: String = "", val name: String = "", val color: String? = null)
