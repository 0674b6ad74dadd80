/*
 * Plain serializable record of version codes, name, notes and URL.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys; minVersionCode defaults to 1.
 */
@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val minVersionCode: Int = 1,
    val notes: String = "",
    val url: String = "",
)
