/*
 * Serializable section record; every property has a default, so kotlinx decoding accepts input
 * that omits any field.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Section(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val color: String? = null,
    val icon: Media? = null,
    val requiresInternet: Boolean = false,
    val sort: Int = 0,
)
