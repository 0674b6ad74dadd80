package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * A missing "ok" decodes as true.
 */
@Serializable
data class OkResponse(val ok: Boolean = true)
