/*
 * Serializable config payload whose defaults fill in any of its three keys that are missing.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfigResponse(
    val ok: Boolean = true,
    val config: AppInfo = AppInfo(),
    val stages: List<StageInfo> = emptyList()
)
