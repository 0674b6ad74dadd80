/*
 * Serializable app settings; every field has a default, so decoding tolerates missing keys.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val update: UpdateInfo? = null,
    val invite: InviteInfo = InviteInfo(),
    val about: AboutInfo = AboutInfo(),
    val privacyUrl: String = ""
)
