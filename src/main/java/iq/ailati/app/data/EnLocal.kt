/*
 * Groups several string-keyed maps and id lists into one serializable record of local state.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so decoding input that lacks a field gives an empty collection
 * instead of failing.
 */
@Serializable
data class EnLocal(
    val words: Map<String, EnWordSt> = emptyMap(),
    val levels: Map<String, EnLevelSt> = emptyMap(),
    val restored: List<Long> = emptyList(),
    val cardsSeen: List<String> = emptyList(),
    val levelSeen: Map<String, Int> = emptyMap(),
    val today: Map<String, List<Long>> = emptyMap(),
)
