/*
 * Holds one decoded catalog: a version string, an unchanged flag, and lists of levels, fades,
 * stations, words, templates, phrases, games and clips.
 */
package iq.ailati.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field still succeeds, with missing
 * lists becoming empty and unchanged false.
 */
@Serializable
data class EnCatalog(
    val v: String = "",
    val unchanged: Boolean = false,
    val levels: List<EnLevel> = emptyList(),
    val fading: List<EnFade> = emptyList(),
    val stations: List<EnStation> = emptyList(),
    val words: List<EnWord> = emptyList(),
    val templates: List<EnTemplate> = emptyList(),
    val phrases: List<EnPhrase> = emptyList(),
    val games: List<EnGame> = emptyList(),
    val clips: List<EnClip> = emptyList(),
)
