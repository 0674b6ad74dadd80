package iq.ailati.app.data

import kotlinx.serialization.Serializable

/** The child as the server stored it after a change. */
@Serializable
data class ChildResponse(
    val ok: Boolean = true,
    val child: Child = Child(),
)
