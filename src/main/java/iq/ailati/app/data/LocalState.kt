/*
 * Holds a serializable snapshot of locally kept app state as keyed maps and lists, each defaulting
 * to empty.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any field missing from the input with its default, so a record
 * lacking some keys still decodes; starsDirty starts false.
 */
@Serializable
data class LocalState(
    val progress: Map<String, LocalProgress> = emptyMap(),
    val attempts: List<AttemptUp> = emptyList(),
    val usage: Map<String, LocalUsage> = emptyMap(),
    val stickers: List<LocalSticker> = emptyList(),
    val quizzesDone: List<String> = emptyList(),
    val best: Map<String, Int> = emptyMap(),
    val skillsSeen: Map<String, List<Int>> = emptyMap(),
    val stars: Map<String, Int> = emptyMap(),
    val starsDirty: Boolean = false,
    val bonusSeen: Map<String, Int> = emptyMap(),
    val bonusToShow: Map<String, Int> = emptyMap()
)
