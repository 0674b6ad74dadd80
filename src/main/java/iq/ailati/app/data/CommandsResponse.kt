/*
 * Serializable response holding an ok flag and a command list, both taking their defaults when
 * absent.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommandsResponse(
    val ok: Boolean = true,
    val commands: List<CommandItem> = emptyList(),
)
