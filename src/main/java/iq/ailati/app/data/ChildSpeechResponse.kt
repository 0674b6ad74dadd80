/*
 * Serializable reply with an ok flag, a Child and a remaining count, each defaulted when absent.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChildSpeechResponse(
    val ok: Boolean = true,
    val child: Child = Child(),
    val remaining: Int = 0,
)
