/*
 * Serializable holder of word and level lists; either list decodes as empty when absent.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnProgressResponse(
    val words: List<EnWordSt> = emptyList(),
    val levels: List<EnLevelSt> = emptyList(),
)
