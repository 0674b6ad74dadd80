/*
 * Serializable record pairing a child id with an integer total.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StarsUp(val childId: Long, val total: Int)
